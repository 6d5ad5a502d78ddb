package com.dradedex.agent.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * A session on the device's recognizer. The recognizer lives on the main thread; each service of
 * [services] is tried in turn while the previous one gives no answer within [ANSWER_MS] or
 * disconnects. When none answers, [onSilent] is called and the session fails as
 * [SpeechEngineSpec.Why.SystemNoResponse]; the first to answer is passed to [onAnswered].
 */
internal class SystemSpeechSession(
    private val context: Context,
    private val onDevice: Boolean,
    private val tag: String,
    private val onSilent: () -> Unit,
    private val onAnswered: (String?) -> Unit,
    private val services: List<ComponentName?>,
) : SpeechSession {
    override val live = true
    private val out = SessionEvents()
    override val events = out.flow

    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var attempt = -1
    private var answered = false
    private var released = false
    private var partial = ""
    // Once released, a silent service ends the session: no further service starts listening.
    private val silence = Runnable {
        if (!released) next() else { destroy(); out.finish(SpeechEvent.Failed(SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemNoResponse))) }
    }

    init {
        main.post { next() }
    }

    /** Starts the next service, or gives up when all stayed silent. */
    private fun next() {
        destroy()
        if (!out.open) return
        attempt++
        if (attempt >= services.size) {
            onSilent()
            out.finish(SpeechEvent.Failed(SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemNoResponse)))
            return
        }
        val service = services[attempt]
        val r = if (onDevice && service == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        } else {
            SpeechRecognizer.createSpeechRecognizer(context, service)
        }
        recognizer = r
        r.setRecognitionListener(Listener(service))
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, onDevice),
        )
        main.postDelayed(silence, ANSWER_MS)
    }

    private inner class Listener(private val service: ComponentName?) : RecognitionListener {
        private fun answer() {
            if (answered) return
            answered = true
            main.removeCallbacks(silence)
            onAnswered(service?.flattenToShortString())
        }

        override fun onReadyForSpeech(params: Bundle?) = answer()
        override fun onBeginningOfSpeech() = answer()

        override fun onRmsChanged(rmsdB: Float) {
            answer()
            // The recognizer reports roughly -2..10 dB.
            out.emit(SpeechEvent.Level(((rmsdB + 2f) / 12f).coerceIn(0f, 1f)))
        }

        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = out.emit(SpeechEvent.SpeechEnded)

        override fun onPartialResults(partialResults: Bundle?) {
            answer()
            text(partialResults)?.let { partial = it; out.emit(SpeechEvent.Partial(it)) }
        }

        override fun onResults(results: Bundle?) {
            answer()
            out.finish(SpeechEvent.Final(text(results) ?: partial))
            destroy()
        }

        override fun onError(error: Int) {
            // A service that disconnects before it ever answered counts as silent: try the next.
            if (!answered && !released && error in RETRY) {
                next()
                return
            }
            val event = when (error) {
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> SpeechEvent.Final(partial)
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> SpeechEvent.Failed(SpeechFailure.NoPermission)
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_SERVER -> SpeechEvent.Failed(SpeechFailure.Network)
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_TOO_MANY_REQUESTS ->
                    SpeechEvent.Failed(SpeechFailure.Busy)
                SpeechRecognizer.ERROR_AUDIO -> SpeechEvent.Failed(SpeechFailure.AudioError)
                else -> SpeechEvent.Failed(SpeechFailure.MicUnavailable)
            }
            out.finish(event)
            destroy()
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        private fun text(bundle: Bundle?): String? =
            bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
    }

    override fun release() {
        main.post {
            released = true
            recognizer?.stopListening()
        }
    }

    override fun cancel() {
        out.cancel()
        main.post { destroy() }
    }

    private fun destroy() {
        main.removeCallbacks(silence)
        recognizer?.let { it.cancel(); it.destroy() }
        recognizer = null
    }

    private companion object {
        const val ANSWER_MS = 3_000L
        val RETRY = setOf(SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_SERVER_DISCONNECTED)
    }
}
