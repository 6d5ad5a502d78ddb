package com.dradedex.agent.voice

/** Why a voice session ended without text. */
sealed interface SpeechFailure {
    /** The microphone permission is not granted. */
    data object NoPermission : SpeechFailure

    /** The provider's transcription call failed with [error]. */
    data class Provider(val error: Throwable) : SpeechFailure

    data class Unavailable(val why: SpeechEngineSpec.Why) : SpeechFailure

    data object Network : SpeechFailure

    /** The recognizer is serving another request. */
    data object Busy : SpeechFailure

    /** The microphone could not be opened. */
    data object MicUnavailable : SpeechFailure

    /** Reading audio failed while recording. */
    data object AudioError : SpeechFailure
}
