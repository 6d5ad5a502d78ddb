package com.dradedex.agent.mcp

import com.dradedex.agent.core.cap.mcp.McpCapability
import com.dradedex.agent.core.cap.mcp.McpConnection
import com.dradedex.agent.core.cap.mcp.McpTrust
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolConfig
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolIndex
import com.dradedex.agent.core.visual.Shots
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.McpServerStandIn
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Remote MCP servers' tools as agent tools, over Streamable HTTP to a stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RemoteMcpToolsTest {
    private fun run(tool: AgentTool, args: JsonObject): JsonObject = runBlocking {
        val ctx = ToolContext(
            ToolConfig(false, null, false, null, false, false, null, null, null, null, null),
            EvidenceLog(), ToolIndex(listOf(tool)), null, Shots(),
        )
        tool.execute(Args(tool.def, args), ctx).content
    }

    @Test
    fun remoteToolsBecomeAgentToolsWithRiskAndBudget() {
        McpServerStandIn(token = "s3cret", sse = true).use { server ->
            val endpoint = HttpMcpEndpoint(
                McpHttpServerConfig(
                    serverId = "notes.box",
                    endpointUrl = server.url,
                    oauth = McpOAuth2Config(staticBearerToken = "s3cret"),
                ),
            )
            val cap = McpCapability(McpConnection(endpoint, McpTrust.TrustAnnotations, maxCostUnits = 1), "mcp:notes.box")
            val tools = cap.tools().associateBy { it.def.name }
            assertEquals(setOf("mcp_notes_box__add", "mcp_notes_box__write_note"), tools.keys)
            val add = tools.getValue("mcp_notes_box__add")
            val note = tools.getValue("mcp_notes_box__write_note")
            assertEquals(Risk.Read, add.risk)
            assertEquals(Risk.External, note.risk)
            assertEquals(listOf("a", "b"), add.def.required)

            val sum = run(add, buildJsonObject { put("a", 2); put("b", 40) })
            assertEquals("true", sum["ok"]!!.jsonPrimitive.content)
            assertTrue(sum["text"]!!.jsonPrimitive.content.contains("42"))
            // The budget of 1 unit is spent: the next priced call is refused before it is sent.
            assertEquals("mcp_cost_limit", run(add, buildJsonObject { put("a", 1); put("b", 1) })["error"]!!.jsonPrimitive.content)
            assertEquals("true", run(note, buildJsonObject { put("text", "milk") })["ok"]!!.jsonPrimitive.content)
            assertEquals(listOf("milk"), server.notes)
            // AUTO mode: discovery is refused, so the 2025 handshake ran and was acknowledged.
            assertEquals(listOf("server/discover", "initialize", "notifications/initialized"), server.methods.take(3))
            assertEquals(false, endpoint.activeSession!!.isModern2026)
        }
    }

    @Test
    fun restrictedTrustIgnoresReadOnlyHintsAndARefusedTokenFails() {
        McpServerStandIn(token = "right").use { server ->
            val good = HttpMcpEndpoint(McpHttpServerConfig("s", server.url, headers = mapOf("Authorization" to "Bearer right")))
            val add = McpCapability(McpConnection(good), "mcp:s").tools().first { it.def.name == "mcp_s__add" }
            assertEquals(Risk.Write, add.risk)
            val bad = HttpMcpEndpoint(McpHttpServerConfig("s", server.url, oauth = McpOAuth2Config(staticBearerToken = "wrong")))
            val error = runCatching { runBlocking { bad.connect() } }.exceptionOrNull() as McpHttpException
            assertEquals(401, error.httpStatus)
            assertTrue(error.wwwAuthenticate!!.startsWith("Bearer"))
        }
    }

    @Test
    fun aCutShortAnswerFailsTheCallInsteadOfHanging() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread {
                server.accept().use { s ->
                    val input = s.getInputStream().bufferedReader()
                    val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                    repeat(head.first { it.startsWith("Content-Length", true) }.substringAfter(':').trim().toInt()) { input.read() }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 100\r\n\r\n{".toByteArray())
                }
            }
            val endpoint = HttpMcpEndpoint(McpHttpServerConfig("s", "http://127.0.0.1:${server.localPort}/mcp"))
            val error = runBlocking { withTimeoutOrNull(5_000) { runCatching { endpoint.connect() }.exceptionOrNull() } }
            assertTrue(error.toString(), error is IOException)
        }
    }
}
