/*
 * Callback that runs the view model's cancel; instances with the same view model compare equal.
 */
package com.dradedex.agent.ui

internal data class StatusCardCancelNeedsYou(val receiver: ChatViewModel) : Function0<Unit> {
    override operator fun invoke() = receiver.cancel()
}
