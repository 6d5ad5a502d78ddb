package com.dradedex.agent.voice

import com.dradedex.agent.settings.Provider

/** Turns the user's [SpeechChoice] into the engine a press will use, or the reason there is none. */
internal object SpeechResolver {
    fun resolve(choice: SpeechChoice, capability: SystemCapability, providers: List<Provider>): SpeechEngineSpec =
        when (choice) {
            SpeechChoice.Off -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.Off)
            SpeechChoice.System -> system(capability, SpeechEngineSpec.Why.SystemGone)
            // Auto has nothing else to fall back on than the device's recognizer.
            SpeechChoice.Auto -> system(capability, SpeechEngineSpec.Why.NoSystemNoModel)
            is SpeechChoice.Doubao -> SpeechEngineSpec.Doubao(choice.resourceId)
            is SpeechChoice.Provider -> providers.firstOrNull { it.id == choice.providerId }
                ?.let { SpeechEngineSpec.Provider(it, choice.model, Transcriber.Method.of(choice.model)) }
                ?: SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.ProviderGone)
        }

    private fun system(capability: SystemCapability, gone: SpeechEngineSpec.Why): SpeechEngineSpec = when {
        !capability.available -> SpeechEngineSpec.Unavailable(gone)
        capability.silent -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemNoResponse)
        else -> SpeechEngineSpec.System(capability.onDevice)
    }
}
