/*
 * Tags each kind of injected context with its wire name, layer, trust level and whether it is
 * pinned, and looks kinds up by wire name.
 */
package com.dradedex.agent.core.agent

enum class ContextKind(
    val wire: String,
    val layer: ContextLayer,
    val trust: Trust,
    val pinned: Boolean,
) {
    PriorTurns("prior_turns", ContextLayer.Task, Trust.Record, pinned = true),
    Memory("memory", ContextLayer.Task, Trust.UserMemory, pinned = true),
    AppKnowledge("app_knowledge", ContextLayer.Knowledge, Trust.Reference, pinned = true),
    SiteKnowledge("site_knowledge", ContextLayer.Knowledge, Trust.Reference, pinned = true),
    SkillsIndex("skills_index", ContextLayer.Skills, Trust.Reference, pinned = true),
    Channel("channel", ContextLayer.Runtime, Trust.Runtime, pinned = true),
    UserScreen("user_screen", ContextLayer.Runtime, Trust.Screen, pinned = true),
    /**
     * RuntimeState and Notice are the only kinds that are not pinned.
     */
    RuntimeState("runtime_state", ContextLayer.Runtime, Trust.Runtime, pinned = false),
    Notice("notice", ContextLayer.Runtime, Trust.Hana, pinned = false);

    companion object {
        /**
         * The lookup map is built once from all entries, and ofWire returns null for a name that
         * no entry carries.
         */
        private val byWire = entries.associateBy { it.wire }
        fun ofWire(w: String): ContextKind? = byWire[w]
    }
}
