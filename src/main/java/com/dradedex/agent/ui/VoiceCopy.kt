package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.voice.SpeechEngineSpec
import com.dradedex.agent.voice.SpeechFailure

/**
 * UI copy for voice dictation and the countdown shown as a recording nears its cap.
 */
internal object VoiceCopy {

    /** What the press shows as the engine line, fixed at press time. */
    fun engine(spec: SpeechEngineSpec): String = when (spec) {
        is SpeechEngineSpec.Doubao -> tr(R.string.speech_doubao_model)
        is SpeechEngineSpec.System -> tr(
            if (spec.onDevice) R.string.voice_engine_phone_offline else R.string.voice_engine_phone,
        )
        is SpeechEngineSpec.Provider -> spec.model
        // never shown: begin() refuses an Unavailable spec and opens the sheet with the
        // spec's own reason.
        is SpeechEngineSpec.Unavailable -> ""
    }

    /** The sheet line for an unavailable engine, named by the resolver. */
    fun unavailable(why: SpeechEngineSpec.Why): String = when (why) {
        SpeechEngineSpec.Why.DoubaoNotConfigured -> tr(R.string.speech_doubao_missing)
        SpeechEngineSpec.Why.NoSystemNoModel -> tr(R.string.voice_unavailable_no_engine)
        SpeechEngineSpec.Why.SystemGone -> tr(R.string.voice_unavailable_system_gone)
        SpeechEngineSpec.Why.SystemNoResponse -> tr(R.string.voice_unavailable_system_silent)
        SpeechEngineSpec.Why.ProviderGone -> tr(R.string.voice_unavailable_provider_gone)
        SpeechEngineSpec.Why.Off -> tr(R.string.voice_unavailable_off)
    }

    fun failure(why: SpeechFailure): String = when (why) {
        SpeechFailure.NoPermission -> tr(R.string.voice_permission_title)
        is SpeechFailure.Provider -> tr(R.string.voice_provider_failed, why.error.message ?: "")
        is SpeechFailure.Unavailable -> tr(R.string.voice_unavailable_title)
        SpeechFailure.Network -> tr(R.string.voice_network)
        SpeechFailure.Busy -> tr(R.string.voice_busy)
        // One outcome behind two names.
        SpeechFailure.MicUnavailable, SpeechFailure.AudioError -> tr(R.string.voice_mic_unavailable)
    }

    /** Shown when recognition produced no text. */
    val NO_MATCH: String get() = tr(R.string.voice_no_match)

    /** The countdown toast near the 60 s cap, or null while more than 10 s remain.
     *  [elapsedMs] is the time recorded so far. */
    fun countdown(elapsedMs: Long): String? {
        val left = 60_000L - elapsedMs
        return if (left > 10_000L) null else tr(R.string.voice_left, ((left + 999) / 1000).toInt().coerceAtLeast(0))
    }
}
