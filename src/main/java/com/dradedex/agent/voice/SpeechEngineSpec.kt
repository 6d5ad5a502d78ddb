package com.dradedex.agent.voice

import com.dradedex.agent.settings.Provider as StoredProvider

/** The engine a voice press will use, as [SpeechResolver] resolved it from the user's choice. */
sealed interface SpeechEngineSpec {
    data class Doubao(val resourceId: String) : SpeechEngineSpec

    data class System(val onDevice: Boolean) : SpeechEngineSpec

    /** A provider's transcription [model], called the [method] way. */
    data class Provider(
        val provider: StoredProvider,
        val model: String,
        val method: Transcriber.Method,
    ) : SpeechEngineSpec

    data class Unavailable(val why: Why) : SpeechEngineSpec

    /** Why no engine can be used. */
    enum class Why { DoubaoNotConfigured, NoSystemNoModel, SystemGone, SystemNoResponse, ProviderGone, Off }
}
