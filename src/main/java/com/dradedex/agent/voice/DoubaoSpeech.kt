package com.dradedex.agent.voice

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Streams the recording to Doubao's recognizer while the user speaks: the socket from
 * [transcript] gets [DoubaoProtocol.initial], then [DoubaoProtocol.CHUNK_SAMPLES]-sample audio
 * packets, and the last packet once [release] stops the recorder. Replies carry the text so far;
 * the one marked last ends the session.
 */
internal class DoubaoSpeech(
    private val recorder: PcmRecorder,
    private val transcript: suspend () -> DoubaoSocket,
) : SpeechSession {
    override val live = true
    private val out = SessionEvents()
    override val events = out.flow
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var socket: DoubaoSocket? = null
    @Volatile private var released = false

    init {
        scope.launch {
            try {
                stream()
            } catch (e: CancellationException) {
                throw e
            } catch (e: PcmRecorder.MicUnavailable) {
                out.finish(SpeechEvent.Failed(SpeechFailure.MicUnavailable))
            } catch (e: PcmRecorder.ReadFailed) {
                out.finish(SpeechEvent.Failed(SpeechFailure.AudioError))
            } catch (e: DoubaoTransport.Refused) {
                out.finish(SpeechEvent.Failed(SpeechFailure.Provider(e)))
            } catch (e: DoubaoProtocol.ServiceError) {
                out.finish(SpeechEvent.Failed(SpeechFailure.Provider(e)))
            } catch (e: IOException) {
                out.finish(SpeechEvent.Failed(SpeechFailure.Network))
            } catch (e: IllegalArgumentException) {
                // A reply that breaks the packet format.
                out.finish(SpeechEvent.Failed(SpeechFailure.Provider(e)))
            } finally {
                socket?.close()
            }
        }
    }

    private suspend fun stream() = coroutineScope {
        val s = transcript().also { socket = it }
        s.send(DoubaoProtocol.initial())
        var text = ""
        launch {
            for (bytes in s.incoming) {
                val r = DoubaoProtocol.response(bytes)
                r.text?.let { if (it != text) { text = it; out.emit(SpeechEvent.Partial(it)) } }
                if (r.last) break
            }
            // A socket that closes before the last reply after release still gives what was heard.
            if (!released && out.open) throw IOException("Doubao ASR closed early")
            out.finish(SpeechEvent.Final(text))
            recorder.stop()
        }
        val pending = ShortArray(DoubaoProtocol.CHUNK_SAMPLES)
        var filled = 0
        recorder.chunks().collect { chunk ->
            out.emit(SpeechEvent.Level(PcmRecorder.level(chunk)))
            var at = 0
            while (at < chunk.size) {
                val n = minOf(chunk.size - at, pending.size - filled)
                chunk.copyInto(pending, filled, at, at + n)
                filled += n; at += n
                if (filled == pending.size) { s.send(DoubaoProtocol.audio(pending.copyOf(), false)); filled = 0 }
            }
        }
        out.emit(SpeechEvent.SpeechEnded)
        s.send(DoubaoProtocol.audio(pending.copyOf(filled), true))
    }

    override fun release() {
        released = true
        recorder.stop()
    }

    override fun cancel() {
        recorder.stop()
        out.cancel()
        socket?.close()
        scope.cancel()
    }
}
