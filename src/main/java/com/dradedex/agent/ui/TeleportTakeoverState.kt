/*
 * Immutable snapshot of takeover flags, texts and frame hashes.
 */
package com.dradedex.agent.ui

/**
 * Defaults yield an inactive state with empty texts and zero hashes.
 */
data class TeleportTakeoverState(
    val active: Boolean = false,
    val reason: String = "",
    val message: String = "",
    val touchExempted: Boolean = false,
    val userInteracted: Boolean = false,
    val anchorFrameHash: Int = 0,
    val lastFrameHash: Int = 0,
    val autoRestored: Boolean = false,
)
