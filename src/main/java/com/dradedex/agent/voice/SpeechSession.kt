package com.dradedex.agent.voice

import kotlinx.coroutines.flow.Flow

/**
 * One voice press: it records from the moment it is created. [release] stops recording and asks
 * for the result, which arrives on [events] as [SpeechEvent.Final] or [SpeechEvent.Failed];
 * [cancel] drops everything and ends [events].
 */
interface SpeechSession {
    /** True when the engine streams partial text while the user speaks. */
    val live: Boolean
    val events: Flow<SpeechEvent>
    fun release()
    fun cancel()
}
