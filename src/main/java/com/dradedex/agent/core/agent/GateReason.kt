package com.dradedex.agent.core.agent

/** Why a launch was deferred.
 *  [code]: a short reason code, e.g. "queued".
 *  [why]: human-readable explanation.
 *  [resumable]: whether a prior attempt may be resumed.
 *  [needsYou]: step likely needs a human. */
data class GateReason(
    val code: String,
    val why: String = "",
    val resumable: Boolean = false,
    val needsYou: Boolean = false,
) {
    /** True when the launch is merely queued. */
    val queued: Boolean get() = code == QUEUED

    companion object {
        /**
         * The queued property compares code to this exact, case-sensitive string.
         */
        const val QUEUED = "queued"
        /**
         * Leaves resumable and needsYou false, so the result reports queued as true.
         */
        fun queued(why: String) = GateReason(code = QUEUED, why = why)
    }
}
