package com.dradedex.agent.core.agent

/**
 * Sealed, so a `when` over progress must cover Batch, WaitingForApp and Replay.
 */
sealed interface RunProgress {
    data class Batch(
        val steps: Int,
    ) : RunProgress

    /** Waiting for the target app to come to the foreground. */
    data class WaitingForApp(
        val app: String,
    ) : RunProgress

    /** Replaying a recorded plan: [step] of [total]. */
    data class Replay(
        val step: Int,
        val total: Int,
    ) : RunProgress
}
