package com.dradedex.agent.capsule

/**
 * What the capsule surface shows: either nothing, or a [Shown] frame carrying only display facts.
 */
sealed interface CapsuleView {
    /** Nothing to show. */
    data object Hidden : CapsuleView

    /**
     * Show a capsule of [kind] with the display text [text] plus lightweight display hints.
     *
     * @param runKey the run this frame belongs to, if any.
     * @param pill whether the capsule is rendered as a pill.
     * @param widthEpoch a counter the surface watches to decide when the capsule's width changes.
     * @param phase the current task phase.
     */
    data class Shown(
        val kind: CapsuleKind,
        val text: String,
        /** Secondary line, when any. */
        val detail: String? = null,
        val count: Int = 0,
        val needCount: Int = 0,
        val runKey: String? = null,
        val conversationId: String? = null,
        val pill: Boolean = false,
        val widthEpoch: Int = 0,
        /** The current task phase; [AgentTaskPhase.Idle] by default. */
        val phase: AgentTaskPhase = AgentTaskPhase.Idle,
    ) : CapsuleView
}
