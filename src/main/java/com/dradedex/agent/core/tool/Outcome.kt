package com.dradedex.agent.core.tool

import com.dradedex.agent.core.gate.ConfirmationRequest

/**
 * What a tool did, or needs done — a typed outcome, not an exception thrown upward.
 */
sealed interface Outcome {
    /** It needs the person. [prompt] is shown to them; [options] are quick answers. */
    data class Input(val prompt: String, val options: List<String>? = null) : Outcome
    /** A risky move is waiting on the person. */
    data class Confirm(val request: ConfirmationRequest, val foregroundApp: String?) : Outcome
    /** Couldn't do it. */
    data class Failure(
        val message: String,
        /** Failure subtype name. */
        val subtype: String = "interaction_failed",
        val recoverable: Boolean = false,
    ) : Outcome
    /**
     * Needs the person to finish this themselves.
     */
    data class Takeover(
        val reason: String,
        val message: String,
        val item: String? = null,
        val amount: String? = null,
        val address: String? = null,
    ) : Outcome
}
