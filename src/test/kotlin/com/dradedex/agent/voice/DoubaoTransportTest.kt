package com.dradedex.agent.voice

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DoubaoAsrServer
import stubs.ToneSpeech

@RunWith(RobolectricTestRunner::class)
class DoubaoTransportTest {
    private val server = DoubaoAsrServer(apiKey = "key-1", appId = "app", accessKey = "access")

    @After
    fun close() = server.close()

    /** Doubao leg: the binary WebSocket exchange from request to final text. */
    @Test
    fun streamsAudioAndReadsTheFinalText() = runBlocking {
        val socket = DoubaoTransport(server.endpoint).connect(DoubaoCredentials(apiKey = "key-1"), DoubaoProtocol.DURATION)
        val pcm = ToneSpeech.say("hi there")
        socket.send(DoubaoProtocol.initial())
        val chunks = pcm.toList().chunked(DoubaoProtocol.CHUNK_SAMPLES).map { it.toShortArray() }
        chunks.forEachIndexed { i, c -> socket.send(DoubaoProtocol.audio(c, i == chunks.lastIndex)) }
        val replies = withTimeout(10_000) {
            buildList { for (bytes in socket.incoming) add(DoubaoProtocol.response(bytes)) }
        }
        socket.close()
        assertEquals(chunks.size, replies.size)
        assertTrue(replies.dropLast(1).none { it.last })
        assertEquals(DoubaoProtocol.Response("hi there", true), replies.last())
        val headers = server.handshakes.single()
        assertEquals(DoubaoProtocol.DURATION, headers["x-api-resource-id"])
        assertTrue(headers["x-api-connect-id"].orEmpty().isNotBlank())
    }

    @Test
    fun appKeyPairIsSentWhenThereIsNoApiKey() = runBlocking {
        DoubaoTransport(server.endpoint).connect(DoubaoCredentials(appId = "app", accessKey = "access"), DoubaoProtocol.CONCURRENT).close()
        val headers = server.handshakes.single()
        assertEquals("app", headers["x-api-app-key"])
        assertEquals(null, headers["x-api-key"])
    }

    @Test
    fun refusedHandshakeThrows() = runBlocking {
        try {
            DoubaoTransport(server.endpoint).connect(DoubaoCredentials(apiKey = "wrong"), DoubaoProtocol.DURATION)
            fail("connected with a wrong key")
        } catch (e: DoubaoTransport.Refused) {
            assertEquals(401, e.code)
        }
    }
}
