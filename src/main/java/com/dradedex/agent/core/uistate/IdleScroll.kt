package com.dradedex.agent.core.uistate

/**
 * Idle scrolls made between writes, as a person browsing would: after every [everyWrites] writes
 * on one screen, [scrolls] scrolls in [direction] before the next write.
 */
data class IdleScroll(
    val everyWrites: Int,
    val scrolls: Int = 1,
    val direction: String = "down",
)
