package com.dradedex.agent.core.agent

import android.graphics.Bitmap
import com.dradedex.agent.core.gate.ConfirmationRequest

/**
 * Where one run of the agent stands. The loop publishes these; the capsule, the chat screen and
 * the task service read them.
 */
sealed interface TaskState {
    /** Nothing has started yet. */
    data object Idle : TaskState

    /**
     * Working on [step]. [note] is the loop's own short status; [narration] is what the model
     * said it is doing, [reason] why; [tool] the tool being run; [progress] structured progress
     * (replay, batch, waiting for an app); [preview] the latest screen frame.
     */
    data class Running(
        val step: Int,
        val note: String,
        val progress: RunProgress? = null,
        val narration: String? = null,
        val reason: String? = null,
        val tool: String? = null,
        val preview: Bitmap? = null,
    ) : TaskState

    /** Ended with an answer. [unconfirmed]: claims the run could not check; [doubtful]: the answer is uncertain. */
    data class Succeeded(
        val answer: String,
        val unconfirmed: List<String> = emptyList(),
        val doubtful: Boolean = false,
    ) : TaskState

    /** Ended without an answer. */
    data class Failed(val reason: String, val kind: FailKind = FailKind.GaveUp) : TaskState {
        val message: String get() = reason
    }

    /** Paused or queued by the gate. */
    data class Held(val reason: GateReason) : TaskState

    /** Stopped by the user. */
    data object Cancelled : TaskState

    /** Waiting for the user's answer to [prompt]. */
    data class WaitingInput(val prompt: String, val options: List<String>? = null) : TaskState

    /** Waiting for the user to allow a risky move. */
    data class WaitingConfirmation(val request: ConfirmationRequest, val foregroundApp: String? = null) : TaskState

    /** Waiting for the user to do a step by hand: [message] says what, [reason] is its short code (login, payment ...). */
    data class WaitingTakeover(
        val message: String,
        val reason: String,
        val item: String? = null,
        val amount: String? = null,
        val address: String? = null,
    ) : TaskState

    /** True for the end states: succeeded, failed or cancelled. */
    fun ended(): Boolean = this is Succeeded || this is Failed || this == Cancelled
}
