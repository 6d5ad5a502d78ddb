package com.dradedex.agent.voice

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Records the whole utterance and, on [release], hands it to [flush] (a provider's transcription)
 * in one piece. Shows no partial text while recording.
 */
internal class ProviderSpeech(
    private val recorder: PcmRecorder,
    private val flush: suspend (ShortArray) -> String,
) : SpeechSession {
    override val live = false
    private val out = SessionEvents()
    override val events = out.flow
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val chunks = ArrayList<ShortArray>()

    private val recording = scope.launch {
        try {
            recorder.chunks().collect { chunk ->
                synchronized(chunks) { chunks += chunk }
                out.emit(SpeechEvent.Level(PcmRecorder.level(chunk)))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            out.finish(SpeechEvent.Failed(failure(e)))
        }
    }

    override fun release() {
        recorder.stop()
        scope.launch {
            recording.join()
            if (!out.open) return@launch
            out.emit(SpeechEvent.SpeechEnded)
            val pcm = synchronized(chunks) { join(chunks) }
            if (pcm.isEmpty()) {
                out.finish(SpeechEvent.Final(""))
                return@launch
            }
            val event = try {
                SpeechEvent.Final(flush(pcm).trim())
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                SpeechEvent.Failed(SpeechFailure.Network)
            } catch (e: Exception) {
                SpeechEvent.Failed(SpeechFailure.Provider(e))
            }
            out.finish(event)
        }
    }

    override fun cancel() {
        recorder.stop()
        out.cancel()
        scope.cancel()
    }

    companion object {
        /** Maps a recorder failure to the failure a session reports. */
        internal fun failure(e: IOException): SpeechFailure =
            if (e is PcmRecorder.MicUnavailable) SpeechFailure.MicUnavailable else SpeechFailure.AudioError

        internal fun join(parts: List<ShortArray>): ShortArray {
            val all = ShortArray(parts.sumOf { it.size })
            var at = 0
            for (p in parts) { p.copyInto(all, at); at += p.size }
            return all
        }
    }
}
