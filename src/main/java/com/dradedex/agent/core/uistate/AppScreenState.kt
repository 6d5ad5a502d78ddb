package com.dradedex.agent.core.uistate

/**
 * Last-known screen belonging to one package.
 */
data class AppScreenState(
    val packageName: String,
    val lastSnapshot: ScreenSnapshot?,
    val refStabilizerState: RefStabilizerState?,
    val pageSignature: Long,
    val timestampMs: Long = System.currentTimeMillis(),
)
