package com.dradedex.agent.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Request
import java.util.UUID

/** Gemini `generateContent` / `streamGenerateContent?alt=sse` under `/v1beta`. */
object GeminiWire : ModelEndpoint {
    override val protocol = InferenceProtocol.Gemini

    private fun base(url: String) = url.trimEnd('/').removeSuffix("/v1beta").removeSuffix("/v1")

    override fun body(call: ChatCall): JsonObject = body(call, id(call.baseUrl))

    private fun body(call: ChatCall, endpoint: String): JsonObject = buildJsonObject {
        if (!call.system.isNullOrEmpty()) putJsonObject("systemInstruction") {
            putJsonArray("parts") { addJsonObject { put("text", call.system) } }
        }
        // A function response names its function; the name is found from the call it answers.
        val names = call.messages.flatMap { it.parts }.filterIsInstance<Part.ToolCall>().associate { it.id to it.name }
        putJsonArray("contents") {
            for (m in call.messages) {
                val parts = m.parts.mapNotNull { p ->
                    when (p) {
                        is Part.Text -> if (p.text.isEmpty()) null else buildJsonObject { put("text", p.text) }
                        is Part.Image -> buildJsonObject { putJsonObject("inlineData") { put("mimeType", p.mime); put("data", p.pngBase64) } }
                        is Part.ToolCall -> buildJsonObject {
                            putJsonObject("functionCall") { put("name", p.name); put("args", Wire.args(p.argsJson)) }
                            thoughtSignature(p.opaque, endpoint)?.let { put("thoughtSignature", it) }
                        }
                        is Part.ToolResult -> buildJsonObject {
                            putJsonObject("functionResponse") {
                                put("name", names[p.callId] ?: p.callId)
                                putJsonObject("response") {
                                    val parsed = runCatching { Wire.obj(p.content) }.getOrNull()
                                    if (parsed != null) put("content", parsed) else put("content", p.content)
                                    if (p.error) put("error", true)
                                }
                            }
                        }
                        is Part.Thinking -> null
                    }
                }
                if (parts.isEmpty()) continue
                addJsonObject { put("role", if (m.role == Role.Assistant) "model" else "user"); put("parts", JsonArray(parts)) }
            }
        }
        if (call.tools.isNotEmpty()) putJsonArray("tools") {
            addJsonObject {
                putJsonArray("functionDeclarations") {
                    call.tools.forEach { t -> addJsonObject { put("name", t.name); put("description", t.description); put("parameters", Wire.schema(t)) } }
                }
            }
        }
        call.maxOutputTokens?.let { n -> putJsonObject("generationConfig") { put("maxOutputTokens", n) } }
    }

    private fun thoughtSignature(opaque: String?, endpoint: String): String? {
        val m = opaque?.let { runCatching { Wire.obj(it) }.getOrNull() } ?: return null
        return if (Wire.str(m["endpoint"]) == endpoint) Wire.str(m["signature"]) else null
    }

    private fun headers(apiKey: String?, extra: Map<String, String>) = buildMap {
        apiKey?.takeIf { it.isNotEmpty() }?.let { put("x-goog-api-key", it) }
        putAll(extra)
    }

    override fun request(call: ChatCall): Request {
        val body = body(call)
        val verb = if (call.stream) "streamGenerateContent?alt=sse" else "generateContent"
        return Wire.post("${base(call.baseUrl)}/v1beta/models/${call.model}:$verb", body, headers(call.apiKey, call.headers),
            InferenceRequest(call.provider, call.model, protocol, body, call.messages))
    }

    fun usage(o: JsonObject?): Usage? = o?.let {
        Usage(
            inputTokens = Wire.int(it["promptTokenCount"]) ?: 0,
            outputTokens = (Wire.int(it["candidatesTokenCount"]) ?: 0) + (Wire.int(it["thoughtsTokenCount"]) ?: 0),
            cachedInputTokens = Wire.int(it["cachedContentTokenCount"]) ?: 0,
            reasoningTokens = Wire.int(it["thoughtsTokenCount"]) ?: 0,
        )
    }

    /** Adds one response chunk's parts to [parts]; returns its finish reason. */
    private fun read(o: JsonObject, endpoint: String, parts: MutableList<Part>, onText: (String) -> Unit): String? {
        Wire.str((o["promptFeedback"] as? JsonObject)?.get("blockReason"))?.let { throw ModelError.ContentRefused(it) }
        val cand = (o["candidates"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return null
        ((cand["content"] as? JsonObject)?.get("parts") as? JsonArray).orEmpty().forEach { e ->
            val p = e as? JsonObject ?: return@forEach
            val text = Wire.str(p["text"])
            val fc = p["functionCall"] as? JsonObject
            when {
                fc != null -> parts += Part.ToolCall(
                    "call_${UUID.randomUUID()}",
                    Wire.str(fc["name"]).orEmpty(),
                    (fc["args"] as? JsonObject ?: JsonObject(emptyMap())).toString(),
                    Wire.str(p["thoughtSignature"])?.let { SignedThinking.signed(endpoint, it) },
                )
                text != null && (p["thought"] as? JsonPrimitive)?.content == "true" -> {
                    val last = parts.lastOrNull()
                    if (last is Part.Thinking) parts[parts.lastIndex] = last.copy(text = last.text + text) else parts += Part.Thinking(text)
                    onText("")
                }
                text != null -> {
                    val last = parts.lastOrNull()
                    if (last is Part.Text) parts[parts.lastIndex] = Part.Text(last.text + text) else parts += Part.Text(text)
                    if (text.isNotEmpty()) onText(text)
                }
            }
        }
        return Wire.str(cand["finishReason"])
    }

    private fun stop(reason: String?, parts: List<Part>): StopReason = when {
        parts.any { it is Part.ToolCall } -> StopReason.ToolUse
        reason == "STOP" || reason == null -> StopReason.EndTurn
        reason == "MAX_TOKENS" -> StopReason.MaxTokens
        reason == "SAFETY" || reason == "PROHIBITED_CONTENT" || reason == "BLOCKLIST" -> throw ModelError.ContentRefused(reason)
        else -> StopReason.Other
    }

    override fun readReply(body: String, endpoint: String): ModelReply {
        val o = Wire.obj(body)
        val parts = mutableListOf<Part>()
        val reason = read(o, endpoint, parts) {}
        return ModelReply(parts, stop(reason, parts), usage(o["usageMetadata"] as? JsonObject))
    }

    override fun streamReader(endpoint: String, onText: (String) -> Unit): StreamReader = object : StreamReader {
        val parts = mutableListOf<Part>()
        var reason: String? = null
        var usage: Usage? = null

        override fun onData(data: String) {
            val o = Wire.obj(data)
            (o["error"] as? JsonObject)?.let { throw ModelErrors.fromHttp(Wire.int(it["code"]) ?: 500, data, null, "") }
            read(o, endpoint, parts, onText)?.let { reason = it }
            usage(o["usageMetadata"] as? JsonObject)?.let { usage = it }
        }

        override fun finish(): ModelReply {
            if (reason == null) throw ModelError.StreamCut("流在 finishReason 之前结束")
            return ModelReply(parts.toList(), stop(reason, parts), usage)
        }
    }

    override fun listRequest(baseUrl: String, apiKey: String?, headers: Map<String, String>) =
        Wire.get("${base(baseUrl)}/v1beta/models", headers(apiKey, headers))

    override fun readModelList(body: String): List<String> =
        (Wire.obj(body)["models"] as? JsonArray).orEmpty().mapNotNull { Wire.str((it as? JsonObject)?.get("name"))?.removePrefix("models/") }
}
