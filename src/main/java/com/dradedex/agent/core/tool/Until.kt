package com.dradedex.agent.core.tool

/**
 * What to wait for after a step: text that [appears], text that is [gone], the app or [place]
 * that comes up, or a [stable] screen, for at most [timeoutMs] milliseconds.
 */
data class Until(
    val appears: String?,
    val gone: String?,
    val place: String?,
    val stable: Boolean,
    val timeoutMs: Long,
)

/** How a wait ended: whether it was [met], how long it took, and why it stopped if not met. */
data class UntilOutcome(
    val met: Boolean,
    val waitedMs: Long,
    /** "timeout", "new_message" or another reason; null when met. */
    val stopped: String? = null,
)
