package com.dradedex.agent.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Request

/** Anthropic messages (`/v1/messages`), with signed thinking sent back to the endpoint that made it. */
object AnthropicWire : ModelEndpoint {
    override val protocol = InferenceProtocol.Anthropic
    private const val VERSION = "2023-06-01"
    private const val DEFAULT_MAX_TOKENS = 8192

    private fun base(url: String) = url.trimEnd('/').removeSuffix("/v1")

    override fun body(call: ChatCall): JsonObject = body(call, id(call.baseUrl))

    private fun body(call: ChatCall, endpoint: String): JsonObject = buildJsonObject {
        put("model", call.model)
        put("max_tokens", call.maxOutputTokens ?: DEFAULT_MAX_TOKENS)
        if (!call.system.isNullOrEmpty()) put("system", call.system)
        putJsonArray("messages") {
            // Tool results travel in user turns; consecutive turns of one side are merged.
            val turns = mutableListOf<Pair<String, MutableList<JsonObject>>>()
            for (m in call.messages) {
                val role = if (m.role == Role.Assistant) "assistant" else "user"
                val blocks = m.parts.mapNotNull { block(it, endpoint) }
                if (blocks.isEmpty()) continue
                if (turns.lastOrNull()?.first == role) turns.last().second += blocks else turns += role to blocks.toMutableList()
            }
            turns.forEach { (role, blocks) -> addJsonObject { put("role", role); put("content", JsonArray(blocks)) } }
        }
        if (call.tools.isNotEmpty()) putJsonArray("tools") {
            call.tools.forEach { t ->
                addJsonObject { put("name", t.name); put("description", t.description); put("input_schema", Wire.schema(t)) }
            }
        }
        if (call.stream) put("stream", true)
    }

    private fun block(p: Part, endpoint: String): JsonObject? = when (p) {
        is Part.Text -> if (p.text.isEmpty()) null else buildJsonObject { put("type", "text"); put("text", p.text) }
        is Part.Image -> buildJsonObject {
            put("type", "image")
            putJsonObject("source") { put("type", "base64"); put("media_type", p.mime); put("data", p.pngBase64) }
        }
        is Part.Thinking -> SignedThinking.block(p, endpoint)
        is Part.ToolCall -> buildJsonObject {
            put("type", "tool_use"); put("id", p.id); put("name", p.name); put("input", Wire.args(p.argsJson))
        }
        is Part.ToolResult -> buildJsonObject {
            put("type", "tool_result"); put("tool_use_id", p.callId); put("content", p.content)
            if (p.error) put("is_error", true)
        }
    }

    private fun headers(apiKey: String?, extra: Map<String, String>) = buildMap {
        apiKey?.takeIf { it.isNotEmpty() }?.let { put("x-api-key", it) }
        put("anthropic-version", VERSION)
        putAll(extra)
    }

    override fun request(call: ChatCall): Request {
        val body = body(call)
        return Wire.post(base(call.baseUrl) + "/v1/messages", body, headers(call.apiKey, call.headers),
            InferenceRequest(call.provider, call.model, protocol, body, call.messages))
    }

    fun usage(o: JsonObject?): Usage? = o?.let {
        Usage(
            inputTokens = (Wire.int(it["input_tokens"]) ?: 0) + (Wire.int(it["cache_read_input_tokens"]) ?: 0) +
                (Wire.int(it["cache_creation_input_tokens"]) ?: 0),
            outputTokens = Wire.int(it["output_tokens"]) ?: 0,
            cachedInputTokens = Wire.int(it["cache_read_input_tokens"]) ?: 0,
        )
    }

    fun stop(reason: String?): StopReason = when (reason) {
        "end_turn", "stop_sequence", null -> StopReason.EndTurn
        "tool_use" -> StopReason.ToolUse
        "max_tokens" -> StopReason.MaxTokens
        "refusal" -> throw ModelError.ContentRefused()
        else -> StopReason.Other
    }

    /** A content block of the answer as a part; [endpoint] qualifies thinking signatures. */
    private fun part(b: JsonObject, endpoint: String): Part? = when (Wire.str(b["type"])) {
        "text" -> Part.Text(Wire.str(b["text"]).orEmpty())
        "tool_use" -> Part.ToolCall(Wire.str(b["id"]).orEmpty(), Wire.str(b["name"]).orEmpty(), (b["input"] as? JsonObject ?: JsonObject(emptyMap())).toString())
        "thinking" -> Part.Thinking(Wire.str(b["thinking"]).orEmpty(), Wire.str(b["signature"])?.let { SignedThinking.signed(endpoint, it) })
        "redacted_thinking" -> Part.Thinking("", Wire.str(b["data"])?.let { SignedThinking.redacted(endpoint, it) })
        else -> null
    }

    override fun readReply(body: String, endpoint: String): ModelReply {
        val o = Wire.obj(body)
        if (Wire.str(o["type"]) == "error") throw ModelErrors.fromHttp(500, body, null, "")
        val content = o["content"] as? JsonArray ?: throw ModelError.BadResponse("响应里没有 content")
        val parts = content.mapNotNull { (it as? JsonObject)?.let { b -> part(b, endpoint) } }
        return ModelReply(parts, stop(Wire.str(o["stop_reason"])), usage(o["usage"] as? JsonObject))
    }

    override fun streamReader(endpoint: String, onText: (String) -> Unit): StreamReader = object : StreamReader {
        val blocks = sortedMapOf<Int, JsonObject>()
        val texts = sortedMapOf<Int, StringBuilder>()
        val extra = sortedMapOf<Int, StringBuilder>()
        val mux = StreamMux(onText)
        var usage: Usage? = null
        var stopReason: String? = null
        var stopped = false

        override fun onData(data: String) {
            val o = Wire.obj(data)
            val i = Wire.int(o["index"]) ?: 0
            when (Wire.str(o["type"])) {
                "message_start" -> usage = usage(((o["message"] as? JsonObject)?.get("usage")) as? JsonObject)
                "content_block_start" -> {
                    blocks[i] = o["content_block"] as? JsonObject ?: JsonObject(emptyMap())
                    texts[i] = StringBuilder(); extra[i] = StringBuilder()
                }
                "content_block_delta" -> {
                    val d = o["delta"] as? JsonObject ?: return
                    when (Wire.str(d["type"])) {
                        "text_delta" -> Wire.str(d["text"])?.let { texts.getOrPut(i) { StringBuilder() }.append(it); mux.forChannel(i)(it) }
                        "thinking_delta" -> Wire.str(d["thinking"])?.let { texts.getOrPut(i) { StringBuilder() }.append(it); onText("") }
                        "input_json_delta" -> Wire.str(d["partial_json"])?.let { texts.getOrPut(i) { StringBuilder() }.append(it) }
                        "signature_delta" -> Wire.str(d["signature"])?.let { extra.getOrPut(i) { StringBuilder() }.append(it) }
                    }
                }
                "message_delta" -> {
                    Wire.str((o["delta"] as? JsonObject)?.get("stop_reason"))?.let { stopReason = it }
                    val out = Wire.int((o["usage"] as? JsonObject)?.get("output_tokens"))
                    if (out != null) usage = (usage ?: Usage(0, 0)).copy(outputTokens = out)
                }
                "message_stop" -> stopped = true
                "error" -> throw ModelErrors.fromHttp(if ("overloaded" in data) 529 else 500, data, null, "")
            }
        }

        override fun finish(): ModelReply {
            if (!stopped) throw ModelError.StreamCut("流在 message_stop 之前结束")
            val parts = blocks.mapNotNull { (i, start) ->
                val acc = texts[i]?.toString().orEmpty()
                val b = when (Wire.str(start["type"])) {
                    "text" -> buildJsonObject { put("type", "text"); put("text", acc) }
                    "thinking" -> buildJsonObject {
                        put("type", "thinking"); put("thinking", acc); put("signature", extra[i]?.toString().orEmpty())
                    }
                    "tool_use" -> JsonObject(start + ("input" to (if (acc.isBlank()) start["input"] ?: JsonObject(emptyMap()) else Wire.args(acc))))
                    else -> start
                }
                part(b, endpoint)
            }
            return ModelReply(parts, stop(stopReason), usage)
        }
    }

    override fun listRequest(baseUrl: String, apiKey: String?, headers: Map<String, String>) =
        Wire.get(base(baseUrl) + "/v1/models", headers(apiKey, headers))

    override fun readModelList(body: String): List<String> =
        (Wire.obj(body)["data"] as? JsonArray).orEmpty().mapNotNull { Wire.str((it as? JsonObject)?.get("id")) }

}
