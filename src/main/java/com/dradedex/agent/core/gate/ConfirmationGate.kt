package com.dradedex.agent.core.gate

import com.dradedex.agent.core.risk.IrrevAction

/**
 * Holds the person's approval of one confirmation request. An approval lets through only the next
 * matching action, which uses it up whether it succeeds or not.
 */
class ConfirmationGate {
    private var approved: ConfirmationRequest? = null

    @Synchronized
    fun approve(request: ConfirmationRequest) {
        approved = request
    }

    /** Takes the approval for [action], or null when none is held for it. */
    @Synchronized
    fun consume(action: IrrevAction): ConfirmationRequest? {
        val a = approved?.takeIf { it.action == action } ?: return null
        approved = null
        return a
    }
}
