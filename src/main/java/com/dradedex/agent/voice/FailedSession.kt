/*
 * Represents a session that failed before starting. It reports not live, finishes its events with
 * the given failure, and its release does nothing.
 */
package com.dradedex.agent.voice

import kotlinx.coroutines.flow.Flow

internal class FailedSession(why: SpeechFailure) : SpeechSession {
    override val live = false
    private val out = SessionEvents().apply {
        finish(SpeechEvent.Failed(why))
    }
    override val events: Flow<SpeechEvent> = out.flow
    override fun cancel() = out.cancel()
    override fun release() = Unit
}
