// Stand-in for the LLM providers' HTTP APIs (OpenAI-compatible chat completions, OpenAI Responses,
// Anthropic messages, Gemini generateContent, and their model listings), on 127.0.0.1 only.
// Its answer is computed from the request it gets: the text echoes the last user message, and when
// the request offers tools and that message says "call <tool> {json}", it answers with that tool call.
// A goal of several calls joined by "then" ("call a {..} then call b {..}") is answered one call a
// request, the next after as many tool calls as the request shows since that goal.
// "status <code>" in the last user message makes it fail with that HTTP status (and a retry-after
// of 2 seconds for 429), "cut" makes a stream end before its end marker.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ModelServer(
    /** Model ids the listing returns. */
    private val models: List<String> = listOf("stub-small", "stub-large"),
    /** The key it accepts; null accepts any (or none). */
    private val key: String? = null,
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val requests = AtomicInteger()
    /** The last request body per path, for tests that look at what was sent. */
    val lastBody = java.util.concurrent.ConcurrentHashMap<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** [goal]: the last user message that is no tool result; [done]: the tool calls made since it. */
    private data class Ask(val text: String, val tools: List<String>, val model: String, val goal: String = text, val done: Int = 0)

    private data class Answer(val text: String, val call: Pair<String, String>?, val inTokens: Int, val outTokens: Int)

    private fun answer(ask: Ask, bodyLength: Int): Answer {
        // A chain of calls in the goal: the one after those already made.
        val chain = Regex("""(?<!\bthen\s)call\s+[A-Za-z0-9_.-]+""").findAll(ask.goal).lastOrNull()
            ?.let { ask.goal.substring(it.range.first).split(Regex("""\s+then\s+(?=call\s)""")) }.orEmpty()
        val said = if (chain.size > 1) chain.getOrElse(ask.done) { "" } else ask.text
        // The last "call" counts: a provider's last user message may start with the earlier turns.
        val from = Regex("""call\s+[A-Za-z0-9_.-]+""").findAll(said).lastOrNull()?.range?.first ?: 0
        val m = Regex("""call\s+([A-Za-z0-9_.-]+)\s*(\{.*})?""", RegexOption.DOT_MATCHES_ALL).find(said, from)
        val tool = m?.groupValues?.get(1)?.takeIf { it in ask.tools }
        val text = if (tool != null) "Calling $tool." else "Echo: ${ask.text}"
        val args = m?.groupValues?.get(2)?.takeIf { it.isNotEmpty() } ?: "{}"
        return Answer(text, tool?.let { it to args }, bodyLength / 4, text.split(' ').size)
    }

    private fun send(ex: HttpExchange, status: Int, body: String, headers: Map<String, String> = emptyMap()) {
        ex.responseHeaders.add("Content-Type", "application/json")
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sse(ex: HttpExchange, events: List<String>) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            events.forEach { e -> out.write("data: $e\n\n".toByteArray()); out.flush() }
        }
    }

    private fun error(ex: HttpExchange, status: Int) {
        val msg = when (status) {
            401 -> "invalid api key"
            402 -> "insufficient balance"
            404 -> "model not found"
            429 -> "rate limit reached, try again in 2s"
            else -> "error $status"
        }
        send(ex, status, buildJsonObject { putJsonObject("error") { put("message", msg); put("code", status) } }.toString(),
            if (status == 429) mapOf("retry-after" to "2") else emptyMap())
    }

    private fun str(e: JsonElement?) = (e as? JsonPrimitive)?.contentOrNull

    /** The [key] array's objects of message [o]. */
    private fun blocks(o: JsonObject, key: String) = (o[key] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    /** [ask] with its goal (the last message [isGoal] takes, read by [text]) and the calls ([isCall]) since. */
    private fun progress(ask: Ask, msgs: JsonArray, isGoal: (JsonObject) -> Boolean, isCall: (JsonObject) -> Boolean, text: (JsonObject) -> String): Ask {
        val list = msgs.mapNotNull { it as? JsonObject }
        val at = list.indexOfLast(isGoal)
        return ask.copy(goal = list.getOrNull(at)?.let(text).orEmpty(), done = list.drop(at + 1).count(isCall))
    }

    private fun textOf(content: JsonElement?): String = when (content) {
        is JsonPrimitive -> content.contentOrNull.orEmpty()
        is JsonArray -> content.joinToString("") { p -> (p as? JsonObject)?.let { str(it["text"]) }.orEmpty() }
        else -> ""
    }

    private fun handle(ex: HttpExchange) {
        requests.incrementAndGet()
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        lastBody[path] = body
        val given = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: ex.requestHeaders.getFirst("x-api-key") ?: ex.requestHeaders.getFirst("x-goog-api-key")
        if (key != null && given != key) return error(ex, 401)
        if (ex.requestMethod == "GET") {
            return when {
                path.endsWith("/models") && path.contains("v1beta") ->
                    send(ex, 200, buildJsonObject { putJsonArray("models") { models.forEach { addJsonObject { put("name", "models/$it") } } } }.toString())
                path.endsWith("/models") ->
                    send(ex, 200, buildJsonObject { putJsonArray("data") { models.forEach { addJsonObject { put("id", it); put("object", "model") } } } }.toString())
                else -> error(ex, 404)
            }
        }
        val req = Json.parseToJsonElement(body).jsonObject
        when {
            path.endsWith("/chat/completions") -> chat(ex, req, body.length)
            path.endsWith("/responses") -> responses(ex, req, body.length)
            path.endsWith("/v1/messages") -> anthropic(ex, req, body.length)
            path.contains(":generateContent") || path.contains(":streamGenerateContent") -> gemini(ex, req, body.length, path)
            else -> error(ex, 404)
        }
    }

    /** Fails when the question asks to; true when it did. */
    private fun failed(ex: HttpExchange, ask: Ask): Boolean {
        if (ask.model.isNotEmpty() && ask.model !in models) { error(ex, 404); return true }
        val s = Regex("""status (\d{3})""").find(ask.text)?.groupValues?.get(1)?.toInt() ?: return false
        error(ex, s)
        return true
    }

    private fun cut(ask: Ask) = Regex("""\bcut\b""").containsMatchIn(ask.text)

    private fun chat(ex: HttpExchange, req: JsonObject, len: Int) {
        val msgs = req["messages"] as JsonArray
        val last = msgs.lastOrNull { str((it as JsonObject)["role"]) == "user" } as? JsonObject
        val tools = (req["tools"] as? JsonArray).orEmpty().mapNotNull { str(((it as JsonObject)["function"] as JsonObject)["name"]) }
        val ask = progress(Ask(textOf(last?.get("content")), tools, str(req["model"]).orEmpty()), msgs,
            { str(it["role"]) == "user" }, { str(it["role"]) == "assistant" && blocks(it, "tool_calls").isNotEmpty() }, { textOf(it["content"]) })
        if (failed(ex, ask)) return
        val a = answer(ask, len)
        val usage = buildJsonObject { put("prompt_tokens", a.inTokens); put("completion_tokens", a.outTokens) }
        val finish = if (a.call != null) "tool_calls" else "stop"
        val callJson = a.call?.let { (n, args) ->
            buildJsonArray { addJsonObject { put("index", 0); put("id", "call_1"); put("type", "function"); putJsonObject("function") { put("name", n); put("arguments", args) } } }
        }
        if (str(req["stream"]) != "true") {
            return send(ex, 200, buildJsonObject {
                put("id", "chatcmpl-1"); put("model", ask.model)
                putJsonArray("choices") {
                    addJsonObject {
                        put("index", 0); put("finish_reason", finish)
                        putJsonObject("message") { put("role", "assistant"); put("content", a.text); callJson?.let { put("tool_calls", it) } }
                    }
                }
                put("usage", usage)
            }.toString())
        }
        val events = mutableListOf<String>()
        a.text.chunked(4).forEach { c ->
            events += buildJsonObject { putJsonArray("choices") { addJsonObject { put("index", 0); putJsonObject("delta") { put("content", c) } } } }.toString()
        }
        callJson?.let { events += buildJsonObject { putJsonArray("choices") { addJsonObject { put("index", 0); putJsonObject("delta") { put("tool_calls", it) } } } }.toString() }
        if (!cut(ask)) {
            events += buildJsonObject { putJsonArray("choices") { addJsonObject { put("index", 0); putJsonObject("delta") {}; put("finish_reason", finish) } } }.toString()
            events += buildJsonObject { putJsonArray("choices") {}; put("usage", usage) }.toString()
            events += "[DONE]"
        }
        sse(ex, events)
    }

    private fun responses(ex: HttpExchange, req: JsonObject, len: Int) {
        val input = req["input"] as JsonArray
        val last = input.lastOrNull { str((it as JsonObject)["role"]) == "user" } as? JsonObject
        val tools = (req["tools"] as? JsonArray).orEmpty().mapNotNull { str((it as JsonObject)["name"]) }
        val ask = progress(Ask(textOf(last?.get("content")), tools, str(req["model"]).orEmpty()), input,
            { str(it["role"]) == "user" }, { str(it["type"]) == "function_call" }, { textOf(it["content"]) })
        if (failed(ex, ask)) return
        val a = answer(ask, len)
        val response = buildJsonObject {
            put("id", "resp_1"); put("status", "completed"); put("model", ask.model)
            putJsonArray("output") {
                addJsonObject {
                    put("type", "message"); put("role", "assistant")
                    putJsonArray("content") { addJsonObject { put("type", "output_text"); put("text", a.text) } }
                }
                a.call?.let { (n, args) -> addJsonObject { put("type", "function_call"); put("call_id", "call_1"); put("name", n); put("arguments", args) } }
            }
            putJsonObject("usage") { put("input_tokens", a.inTokens); put("output_tokens", a.outTokens) }
        }
        if (str(req["stream"]) != "true") return send(ex, 200, response.toString())
        val events = a.text.chunked(4).map { c -> buildJsonObject { put("type", "response.output_text.delta"); put("delta", c) }.toString() }.toMutableList()
        if (!cut(ask)) events += buildJsonObject { put("type", "response.completed"); put("response", response) }.toString()
        sse(ex, events)
    }

    private fun anthropic(ex: HttpExchange, req: JsonObject, len: Int) {
        val msgs = req["messages"] as JsonArray
        val last = msgs.lastOrNull { str((it as JsonObject)["role"]) == "user" } as? JsonObject
        val tools = (req["tools"] as? JsonArray).orEmpty().mapNotNull { str((it as JsonObject)["name"]) }
        val ask = progress(Ask(textOf(last?.get("content")), tools, str(req["model"]).orEmpty()), msgs,
            { str(it["role"]) == "user" && blocks(it, "content").none { b -> str(b["type"]) == "tool_result" } },
            { str(it["role"]) == "assistant" && blocks(it, "content").any { b -> str(b["type"]) == "tool_use" } }, { textOf(it["content"]) })
        if (failed(ex, ask)) return
        val a = answer(ask, len)
        val stop = if (a.call != null) "tool_use" else "end_turn"
        if (str(req["stream"]) != "true") {
            return send(ex, 200, buildJsonObject {
                put("id", "msg_1"); put("type", "message"); put("role", "assistant"); put("model", ask.model)
                putJsonArray("content") {
                    addJsonObject { put("type", "text"); put("text", a.text) }
                    a.call?.let { (n, args) -> addJsonObject { put("type", "tool_use"); put("id", "toolu_1"); put("name", n); put("input", Json.parseToJsonElement(args)) } }
                }
                put("stop_reason", stop)
                putJsonObject("usage") { put("input_tokens", a.inTokens); put("output_tokens", a.outTokens) }
            }.toString())
        }
        val ev = mutableListOf<String>()
        ev += buildJsonObject { put("type", "message_start"); putJsonObject("message") { put("id", "msg_1"); putJsonObject("usage") { put("input_tokens", a.inTokens); put("output_tokens", 1) } } }.toString()
        ev += buildJsonObject { put("type", "content_block_start"); put("index", 0); putJsonObject("content_block") { put("type", "text"); put("text", "") } }.toString()
        a.text.chunked(4).forEach { c ->
            ev += buildJsonObject { put("type", "content_block_delta"); put("index", 0); putJsonObject("delta") { put("type", "text_delta"); put("text", c) } }.toString()
        }
        ev += buildJsonObject { put("type", "content_block_stop"); put("index", 0) }.toString()
        a.call?.let { (n, args) ->
            ev += buildJsonObject { put("type", "content_block_start"); put("index", 1); putJsonObject("content_block") { put("type", "tool_use"); put("id", "toolu_1"); put("name", n); putJsonObject("input") {} } }.toString()
            ev += buildJsonObject { put("type", "content_block_delta"); put("index", 1); putJsonObject("delta") { put("type", "input_json_delta"); put("partial_json", args) } }.toString()
            ev += buildJsonObject { put("type", "content_block_stop"); put("index", 1) }.toString()
        }
        if (!cut(ask)) {
            ev += buildJsonObject { put("type", "message_delta"); putJsonObject("delta") { put("stop_reason", stop) }; putJsonObject("usage") { put("output_tokens", a.outTokens) } }.toString()
            ev += buildJsonObject { put("type", "message_stop") }.toString()
        }
        sse(ex, ev)
    }

    private fun gemini(ex: HttpExchange, req: JsonObject, len: Int, path: String) {
        val contents = req["contents"] as JsonArray
        val last = contents.lastOrNull { str((it as JsonObject)["role"]) == "user" } as? JsonObject
        val tools = (req["tools"] as? JsonArray).orEmpty().flatMap { t ->
            ((t as JsonObject)["functionDeclarations"] as? JsonArray).orEmpty().mapNotNull { str((it as JsonObject)["name"]) }
        }
        val model = path.substringAfter("/models/").substringBefore(':')
        val ask = progress(Ask(textOf(last?.get("parts")), tools, model), contents,
            { str(it["role"]) == "user" && blocks(it, "parts").none { p -> "functionResponse" in p } },
            { blocks(it, "parts").any { p -> "functionCall" in p } }, { textOf(it["parts"]) })
        if (failed(ex, ask)) return
        val a = answer(ask, len)
        fun chunk(text: String?, call: Pair<String, String>?, finish: String?, usage: Boolean) = buildJsonObject {
            putJsonArray("candidates") {
                addJsonObject {
                    putJsonObject("content") {
                        put("role", "model")
                        putJsonArray("parts") {
                            text?.let { t -> addJsonObject { put("text", t) } }
                            call?.let { (n, args) -> addJsonObject { putJsonObject("functionCall") { put("name", n); put("args", Json.parseToJsonElement(args)) } } }
                        }
                    }
                    finish?.let { put("finishReason", it) }
                }
            }
            if (usage) putJsonObject("usageMetadata") { put("promptTokenCount", a.inTokens); put("candidatesTokenCount", a.outTokens) }
        }.toString()
        if (!path.contains(":streamGenerateContent")) return send(ex, 200, chunk(a.text, a.call, "STOP", true))
        val pieces = a.text.chunked(4)
        val ev = pieces.dropLast(1).map { chunk(it, null, null, false) }.toMutableList()
        ev += if (cut(ask)) chunk(pieces.last(), null, null, false) else chunk(pieces.last(), a.call, "STOP", true)
        sse(ex, ev)
    }
}
