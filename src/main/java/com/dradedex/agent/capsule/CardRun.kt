package com.dradedex.agent.capsule

/**
 * A row of the expanded card: the run, its line, when it started ticking ([since], only for running
 * or held rows) and how many wait ahead of and behind it for a takeover.
 */
data class CardRun(
    val run: CapsuleRun,
    val kind: CapsuleKind,
    val text: String,
    val since: Long? = null,
    val ahead: Int = 0,
    val behind: Int = 0,
)
