package com.dradedex.agent.core.cap.sandbox

/** 
 * The captured result of one command.
 */
data class CommandResult(
    val exitCode: Int,
    val timedOut: Boolean,
    val killedBySystem: Boolean,
    val durationMs: Long,
    val output: String,
    val droppedBytes: Long,
    /** Whether this command ran with network on. */
    val network: Boolean,
)
