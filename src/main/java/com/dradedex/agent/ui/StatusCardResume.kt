/*
 * Callback that runs the view model's resume; instances with the same view model compare equal.
 */
package com.dradedex.agent.ui

internal data class StatusCardResume(val receiver: ChatViewModel) : Function0<Unit> {
    override operator fun invoke() = receiver.resume()
}
