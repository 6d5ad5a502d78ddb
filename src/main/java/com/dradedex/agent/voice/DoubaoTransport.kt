package com.dradedex.agent.voice

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Opens the WebSocket to Doubao's streaming recognizer at [endpoint] (the service's own address
 * unless [DoubaoTransport.endpoint] points elsewhere) and hands it over as a [DoubaoSocket].
 */
internal class DoubaoTransport(
    private val endpoint: String = DoubaoTransport.endpoint,
    private val http: OkHttpClient = client,
) {
    /** Returns once the socket is open; a refused handshake throws. */
    suspend fun connect(credentials: DoubaoCredentials, resourceId: String): DoubaoSocket {
        val request = Request.Builder().url(endpoint).apply {
            // A console API key alone, or the older app id and access key pair.
            if (credentials.apiKey.isNotBlank()) {
                header("X-Api-Key", credentials.apiKey)
            } else {
                header("X-Api-App-Key", credentials.appId)
                header("X-Api-Access-Key", credentials.accessKey)
            }
            header("X-Api-Resource-Id", resourceId)
            header("X-Api-Connect-Id", UUID.randomUUID().toString())
        }.build()
        val incoming = Channel<ByteArray>(Channel.UNLIMITED)
        return suspendCancellableCoroutine { cont ->
            val ws = http.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    cont.resume(Socket(webSocket, incoming))
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    incoming.trySend(bytes.toByteArray())
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    incoming.close()
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    incoming.close()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    val error = if (response != null) Refused(response.code, t) else t
                    if (cont.isActive) cont.resumeWithException(error) else incoming.close(error)
                }
            })
            cont.invokeOnCancellation { ws.cancel() }
        }
    }

    /** The service turned the handshake down, e.g. 401 for wrong credentials. */
    class Refused(val code: Int, cause: Throwable?) : IOException("Doubao ASR handshake: HTTP $code", cause)

    private class Socket(private val ws: WebSocket, override val incoming: ReceiveChannel<ByteArray>) : DoubaoSocket {
        override fun send(packet: ByteArray) {
            ws.send(packet.toByteString())
        }

        override fun close() {
            ws.close(1000, null)
        }
    }

    companion object {
        /** Where connections go; [DoubaoProtocol.ENDPOINT] unless set to another server. */
        @Volatile
        var endpoint: String = DoubaoProtocol.ENDPOINT

        private val client by lazy { OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build() }
    }
}
