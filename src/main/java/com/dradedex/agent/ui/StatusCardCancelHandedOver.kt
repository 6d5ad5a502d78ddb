package com.dradedex.agent.ui

/**
 * Same cancel call as StatusCardCancelInput; data-class equality depends only on receiver.
 */
internal data class StatusCardCancelHandedOver(val receiver: ChatViewModel) : Function0<Unit> {
    override operator fun invoke() = receiver.cancel()
}
