package com.dradedex.agent.core.tool

/**
 * The tools of a run by name. A name no tool carries goes through [resolve] (the legacy-name
 * table), so calls under a former name still find their tool.
 */
class ToolIndex(
    val tools: List<AgentTool>,
    private val resolve: (String) -> String? = { null },
) {
    private val byName: Map<String, AgentTool> = tools.associateBy { it.name }

    /** The current tool names. */
    val names: Set<String> get() = byName.keys

    operator fun get(name: String): AgentTool? =
        byName[name] ?: resolve(name)?.let { byName[it] }

    /** The verb of the tool called [name]; [Verb.Other] for a name no tool answers to. */
    fun verb(name: String?): Verb = name?.let { get(it)?.verb } ?: Verb.Other

    /** The name of the tool doing [verb], on [surface] when one is given. */
    fun nameOf(verb: Verb, surface: String? = null): String? =
        tools.firstOrNull { it.verb == verb && (surface == null || it.capability == surface) }?.name
}
