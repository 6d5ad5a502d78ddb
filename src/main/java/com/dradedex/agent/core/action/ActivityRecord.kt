package com.dradedex.agent.core.action

import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Turns a finished action into the [RunEvent.Activity] the timeline shows. */
object ActivityRecord {
    private val LABEL_KEYS = listOf("text", "label", "name", "target", "query", "url", "package", "command", "path")

    /**
     * The activity of tool [name] run with [args], or null for an action that only read (unless
     * it was [outward]).
     */
    fun of(
        tools: ToolDispatcher,
        name: String,
        args: JsonObject,
        exec: ToolExecution,
        step: Int,
        source: String,
        callId: String?,
        atMillis: Long,
        outward: Boolean,
    ): RunEvent? {
        val verb = tools.verb(name)
        if (!outward && !ClassifiedRisk.changesState(verb)) return null
        val label = LABEL_KEYS.firstNotNullOfOrNull { key ->
            (args[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        }?.let { RunEvent.clip(it) } ?: name
        val effect = ((exec.content["effect"] as? JsonObject)?.get("kind") as? JsonPrimitive)?.contentOrNull
            ?: if (exec.content["ok"] == JsonPrimitive(false)) "failed" else null
        return RunEvent.Activity(
            atMs = atMillis,
            step = step,
            kind = if (outward) "outward" else verb.name.lowercase(),
            label = label,
            target = exec.place?.name,
            effect = effect,
            obsIds = exec.imageIds,
        )
    }
}
