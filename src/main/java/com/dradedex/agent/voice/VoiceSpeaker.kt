package com.dradedex.agent.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.sqrt

/**
 * Speaks alerts aloud with the system text-to-speech engine. Text asked for before the engine is
 * ready is spoken once it is. [onLevel] follows the loudness of what is being spoken (0..1) and
 * drops to 0 when speech ends or stops.
 */
class VoiceSpeaker(context: Context, private val onLevel: (Float) -> Unit) {
    private var ready = false
    private var pending: String? = null
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) pending?.let { pending = null; speak(it) }
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) = onLevel(0f)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = onLevel(0f)
            override fun onStop(utteranceId: String?, interrupted: Boolean) = onLevel(0f)

            override fun onAudioAvailable(utteranceId: String?, audio: ByteArray?) {
                if (audio != null && audio.size >= 2) onLevel(level(audio))
            }
        })
    }

    /** Speaks [text], replacing whatever is being spoken. */
    fun speak(text: String) {
        if (text.isBlank()) return
        if (!ready) {
            pending = text
            return
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString())
    }

    /** Stops speaking, including text still waiting for the engine. */
    fun stop() {
        pending = null
        tts.stop()
        onLevel(0f)
    }

    fun shutdown() {
        pending = null
        tts.stop()
        tts.shutdown()
        onLevel(0f)
    }

    private companion object {
        /** RMS of 16-bit little-endian PCM, scaled like the recorder's levels. */
        fun level(audio: ByteArray): Float {
            val b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN)
            val n = audio.size / 2
            var sum = 0.0
            repeat(n) { val s = b.getShort().toDouble(); sum += s * s }
            return (sqrt(sum / n) / 8000.0).coerceIn(0.0, 1.0).toFloat()
        }
    }
}
