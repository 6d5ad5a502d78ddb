// Stand-in for a remote MCP server spoken to over Streamable HTTP (2025 protocol, initialize-based
// sessions), on 127.0.0.1 only. Its tools do real work on what they are sent: `add` sums two
// numbers (read-only, 1 cost unit), `write_note` keeps a note (destructive). tools/list is paged.
// With [sse] on, answers come as a text/event-stream when the caller accepts one; with [token] set,
// calls without that bearer token get 401 and a WWW-Authenticate challenge.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class McpServerStandIn(private val token: String? = null, private val sse: Boolean = false) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val sessions = ConcurrentHashMap.newKeySet<String>()

    /** Notes kept by `write_note`. */
    val notes = CopyOnWriteArrayList<String>()

    /** Methods received, in order (notifications included). */
    val methods = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/mcp"

    init {
        server.createContext("/mcp") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        if (token != null && ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            ex.responseHeaders.add("WWW-Authenticate", "Bearer realm=\"mcp\"")
            return send(ex, 401, null, "")
        }
        val session = ex.requestHeaders.getFirst("Mcp-Session-Id")
        if (ex.requestMethod == "DELETE") {
            sessions.remove(session)
            return send(ex, 200, null, "")
        }
        if (ex.requestMethod != "POST") return send(ex, 405, null, "")
        val msg = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val method = (msg["method"] as? JsonPrimitive)?.contentOrNull
        val id = msg["id"]
        method?.let { methods += it }
        if (method == null || id == null) return send(ex, 202, null, "")
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        if (method == "initialize") {
            val sid = UUID.randomUUID().toString()
            sessions += sid
            ex.responseHeaders.add("Mcp-Session-Id", sid)
            return answer(ex, id, buildJsonObject {
                put("protocolVersion", params["protocolVersion"] ?: JsonPrimitive("2025-06-18"))
                putJsonObject("capabilities") { putJsonObject("tools") {} }
                putJsonObject("serverInfo") { put("name", "stand-in"); put("version", "1") }
            }, null)
        }
        if (method == "server/discover") return answer(ex, id, null, -32601 to "Method not found: $method")
        if (session == null || session !in sessions) return send(ex, 404, null, "")
        when (method) {
            "ping" -> answer(ex, id, JsonObject(emptyMap()), null)
            "tools/list" -> answer(ex, id, toolsPage((params["cursor"] as? JsonPrimitive)?.contentOrNull), null)
            "tools/call" -> answer(ex, id, call(params), null)
            else -> answer(ex, id, null, -32601 to "Method not found: $method")
        }
    }

    private fun toolsPage(cursor: String?): JsonObject = buildJsonObject {
        putJsonArray("tools") {
            if (cursor == null) {
                add(buildJsonObject {
                    put("name", "add")
                    put("description", "Adds two numbers.")
                    putJsonObject("inputSchema") {
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("a") { put("type", "number") }
                            putJsonObject("b") { put("type", "number") }
                        }
                        putJsonArray("required") { add("a"); add("b") }
                    }
                    putJsonObject("annotations") { put("readOnlyHint", true) }
                    put("estimatedCostUnits", 1)
                })
            } else {
                add(buildJsonObject {
                    put("name", "write_note")
                    put("description", "Keeps a note.")
                    putJsonObject("inputSchema") {
                        put("type", "object")
                        putJsonObject("properties") { putJsonObject("text") { put("type", "string") } }
                        putJsonArray("required") { add("text") }
                    }
                    putJsonObject("annotations") { put("destructiveHint", true) }
                })
            }
        }
        if (cursor == null) put("nextCursor", "2")
    }

    private fun call(params: JsonObject): JsonObject {
        val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        val (text, error) = when ((params["name"] as? JsonPrimitive)?.contentOrNull) {
            "add" -> {
                val a = (args["a"] as? JsonPrimitive)?.doubleOrNull
                val b = (args["b"] as? JsonPrimitive)?.doubleOrNull
                if (a == null || b == null) "a and b must be numbers" to true
                else (a + b).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } to false
            }
            "write_note" -> {
                val t = (args["text"] as? JsonPrimitive)?.contentOrNull
                if (t == null) "text missing" to true else { notes += t; "saved note ${notes.size}" to false }
            }
            else -> "unknown tool" to true
        }
        return buildJsonObject {
            putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", text) }) }
            put("isError", error)
        }
    }

    private fun answer(ex: HttpExchange, id: JsonElement, result: JsonObject?, error: Pair<Int, String>?) {
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            if (error != null) putJsonObject("error") { put("code", error.first); put("message", error.second) }
            else put("result", result!!)
        }.toString()
        val wantsSse = sse && ex.requestHeaders.getFirst("Accept").orEmpty().contains("text/event-stream")
        if (wantsSse) send(ex, 200, "text/event-stream", "event: message\nid: ${UUID.randomUUID()}\ndata: $body\n\n")
        else send(ex, 200, "application/json", body)
    }

    private fun send(ex: HttpExchange, status: Int, type: String?, text: String) {
        val bytes = text.toByteArray()
        type?.let { ex.responseHeaders.add("Content-Type", it) }
        if (bytes.isEmpty()) ex.sendResponseHeaders(status, -1) else ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
