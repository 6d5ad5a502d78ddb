package com.dradedex.agent.voice

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The event queue behind a session: buffered until collected; [finish] sends the last event and
 * closes it, [cancel] closes it without one. Sends after either are dropped.
 */
internal class SessionEvents {
    private val channel = Channel<SpeechEvent>(Channel.UNLIMITED)
    val flow: Flow<SpeechEvent> = channel.receiveAsFlow()

    /** False once the queue is finished or cancelled. */
    val open: Boolean get() = !channel.isClosedForSend

    fun emit(event: SpeechEvent) {
        channel.trySend(event)
    }

    fun finish(last: SpeechEvent) {
        if (channel.trySend(last).isSuccess) channel.close()
    }

    fun cancel() {
        channel.close()
    }
}
