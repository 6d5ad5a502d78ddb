package com.dradedex.agent.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

/**
 * Records 16-bit mono PCM at [Wav.RATE] from the microphone in [CHUNK_MS] chunks. With [autoGain]
 * quiet input is raised toward a steady level (at most [MAX_GAIN] times), which streaming
 * recognizers handle better than a faint signal.
 */
internal class PcmRecorder(private val autoGain: Boolean = false) {

    /** The microphone could not be opened. */
    class MicUnavailable : IOException("microphone unavailable")

    /** A read from the microphone failed with [code]. */
    class ReadFailed(val code: Int) : IOException("audio read failed: $code")

    @Volatile
    private var stopped = false
    private var gain = 1f

    /**
     * Opens the microphone and emits chunks until [stop] or until the collector stops; the
     * microphone is released either way. The permission is checked by the caller.
     */
    @SuppressLint("MissingPermission")
    fun chunks(): Flow<ShortArray> = flow {
        val chunk = Wav.RATE * CHUNK_MS / 1000
        val min = AudioRecord.getMinBufferSize(Wav.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, Wav.RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, chunk * 2 * 2),
            )
        } catch (e: RuntimeException) {
            throw MicUnavailable()
        }
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) throw MicUnavailable()
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw MicUnavailable()
            val buffer = ShortArray(chunk)
            while (!stopped && currentCoroutineContext().isActive) {
                val n = record.read(buffer, 0, chunk)
                if (n < 0) throw ReadFailed(n)
                if (n == 0) continue
                val samples = buffer.copyOf(n)
                emit(if (autoGain) amplify(samples) else samples)
            }
        } finally {
            runCatching { record.stop() }
            record.release()
        }
    }.flowOn(Dispatchers.IO)

    /** Ends the recording after the chunk being read. */
    fun stop() {
        stopped = true
    }

    private fun amplify(samples: ShortArray): ShortArray {
        val peak = samples.maxOfOrNull { abs(it.toInt()) } ?: 0
        // Gain follows the peak: it drops at once on loud input and rises slowly on quiet input;
        // near-silence (below NOISE) is left alone so noise is not blown up.
        if (peak > NOISE) {
            val wanted = (TARGET_PEAK / peak).coerceIn(1f, MAX_GAIN)
            gain = if (wanted < gain) wanted else gain + (wanted - gain) * 0.2f
        }
        return ShortArray(samples.size) { i ->
            (samples[i] * gain).coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()
        }
    }

    companion object {
        const val CHUNK_MS = 100
        private const val TARGET_PEAK = 16_000f
        private const val MAX_GAIN = 8f
        private const val NOISE = 300

        /** Loudness of a chunk, 0..1. */
        fun level(samples: ShortArray): Float = VoiceActivityDetector.computeNormalizedRms(samples)
    }
}
