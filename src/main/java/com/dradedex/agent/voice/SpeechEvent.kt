package com.dradedex.agent.voice

/** What a [SpeechSession] reports while it listens and converts. */
sealed interface SpeechEvent {
    /** Input loudness, 0..1. */
    data class Level(val level: Float) : SpeechEvent

    /** The text heard so far; replaced by the next one. */
    data class Partial(val text: String) : SpeechEvent

    /** The speaker stopped talking; the result is still on its way. */
    data object SpeechEnded : SpeechEvent

    /** The recognized text, empty when nothing was understood. Ends the session. */
    data class Final(val text: String) : SpeechEvent

    /** Ends the session without text. */
    data class Failed(val why: SpeechFailure) : SpeechEvent
}
