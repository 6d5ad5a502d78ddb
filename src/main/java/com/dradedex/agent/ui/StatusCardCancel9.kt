package com.dradedex.agent.ui

/**
 * Same cancel call as StatusCardCancel1; data-class equality depends only on receiver.
 */
internal data class StatusCardCancel9(val receiver: ChatViewModel) : Function0<Unit> {
    override operator fun invoke() = receiver.cancel()
}
