package com.dradedex.agent.core.model

import com.dradedex.agent.settings.ClientSetup
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.ProviderPresets
import com.dradedex.agent.settings.newStore
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ModelServer

@RunWith(RobolectricTestRunner::class)
class AskModelTest {
    private val http = OkHttpClient()
    private val tap = ToolSpec("phone_tap", "Tap a point", """{"type":"object","properties":{"x":{"type":"integer"}}}""")

    private fun model(server: ModelServer, kind: ProviderConfig.Kind, model: String = "stub-small"): ChatModel {
        val url = if (kind == ProviderConfig.Kind.OpenAiCompat || kind == ProviderConfig.Kind.Xai ||
            kind == ProviderConfig.Kind.OpenAiResponses || kind == ProviderConfig.Kind.ChatGpt
        ) server.baseUrl + "/v1" else server.baseUrl
        val cfg = ProviderConfig("p/$model", "p", kind, url, model, ProviderPresets.custom.capabilities)
        return newStore(Files.createTempDirectory("m").toFile()).buildModel(cfg, "sk", null, ClientSetup(http))
    }

    private fun ask(text: String) = listOf(Message(Role.User, listOf(Part.Text(text)), Author.User))

    @Test
    fun everyWireKindAnswersStreamedAndWhole() = runBlocking {
        ModelServer().use { server ->
            for (kind in ProviderConfig.Kind.entries) {
                val m = model(server, kind) as StreamingChatModel
                val streamed = StringBuilder()
                val reply = m.completeStreaming("be brief", ask("hello there"), emptyList()) { streamed.append(it) }
                assertEquals("$kind", "Echo: hello there", reply.text)
                assertEquals("$kind", reply.text, streamed.toString())
                assertEquals("$kind", StopReason.EndTurn, reply.stopReason)
                assertTrue("$kind", reply.usage!!.outputTokens > 0)
                // Offered a tool the message names, the answer is that call, whole or streamed.
                val whole = m.complete(null, ask("""call phone_tap {"x":5}"""), listOf(tap))
                val call = whole.toolCalls.single()
                assertEquals("$kind", "phone_tap", call.name)
                assertEquals("$kind", """{"x":5}""", call.argsJson.replace(" ", ""))
                assertEquals("$kind", StopReason.ToolUse, whole.stopReason)
                val again = m.completeStreaming(null, ask("""call phone_tap {"x":6}"""), listOf(tap)) {}
                assertEquals("$kind", """{"x":6}""", again.toolCalls.single().argsJson.replace(" ", ""))
            }
        }
    }

    @Test
    fun httpErrorsMapToModelErrors() = runBlocking {
        ModelServer().use { server ->
            val m = model(server, ProviderConfig.Kind.OpenAiCompat) as StreamingChatModel
            suspend fun failure(text: String, stream: Boolean = false): ModelError = try {
                if (stream) m.completeStreaming(null, ask(text), emptyList()) {} else m.complete(null, ask(text), emptyList())
                fail("no error for $text"); throw AssertionError()
            } catch (e: ModelError) { e }
            assertTrue(failure("status 401") is ModelError.Auth)
            assertTrue(failure("status 402") is ModelError.QuotaExceeded)
            assertEquals(2_000L, (failure("status 429") as ModelError.RateLimited).retryAfterMs)
            assertEquals(503, (failure("status 503") as ModelError.Server).status)
            assertTrue(failure("cut short", stream = true) is ModelError.StreamCut)
            val missing = try { model(server, ProviderConfig.Kind.Anthropic, "no-such").complete(null, ask("hi"), emptyList()); null } catch (e: ModelError) { e }
            assertEquals("no-such", (missing as ModelError.ModelNotFound).model)
        }
    }

    @Test
    fun sseFramingJoinsDataLinesAndSkipsOtherFields() = runBlocking {
        val raw = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        raw.createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/sse") "data: a\ndata:b\n\n: note\nevent: x\nid: 7\ndata: c\n\n\n\ndata: last" else "plain text"
            ex.responseHeaders.add("Content-Type", if (ex.requestURI.path == "/sse") "text/event-stream" else "text/plain")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        raw.start()
        try {
            val base = "http://127.0.0.1:${raw.address.port}"
            val events = mutableListOf<String>()
            val r = HttpSupport.stream(http, Request.Builder().url("$base/sse").build()) { events += it }
            assertEquals(listOf("a\nb", "c", "last"), events)
            assertEquals("", r.body)
            // A body that is neither JSON nor an event stream and gave no event is refused.
            try {
                HttpSupport.stream(http, Request.Builder().url("$base/plain").build()) {}
                fail()
            } catch (e: ModelError.BadResponse) { }
        } finally {
            raw.stop(0)
        }
    }

    @Test
    fun retryAfterFromHeaderThenBody() {
        assertEquals(120_000L, HttpSupport.retryAfterMs("120"))
        assertEquals(1_500L, HttpSupport.retryAfterMs("1.5", """{"retry_after": 9}"""))
        assertEquals(9_000L, HttpSupport.retryAfterMs("soon", """{"retry_after": 9}"""))
        assertEquals(30_000L, HttpSupport.retryAfterMs(null, """{"error":{"details":[{"retryDelay":"30s"}]}}"""))
        assertEquals(1_500L, HttpSupport.retryAfterMs(null, """{"error":{"retryAfter":"1500ms"}}"""))
        assertEquals(120_000L, HttpSupport.retryAfterMs(null, "Rate limited. Try again in 2m"))
        assertEquals(null, HttpSupport.retryAfterMs(null, "slow down"))
    }
}
