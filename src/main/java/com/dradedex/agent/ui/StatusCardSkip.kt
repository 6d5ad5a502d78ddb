/*
 * Callback that runs the view model's skip; instances with the same view model compare equal.
 */
package com.dradedex.agent.ui

internal data class StatusCardSkip(val receiver: ChatViewModel) : Function0<Unit> {
    override operator fun invoke() = receiver.skip()
}
