package com.dradedex.agent.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Request

/**
 * OpenAI Responses (`/responses`), also spoken by the ChatGPT account kind. Reasoning comes back as
 * an encrypted item, kept in [Part.Thinking.opaque] for the same endpoint.
 */
object ResponsesWire : ModelEndpoint {
    override val protocol = InferenceProtocol.OpenAiResponses

    override fun body(call: ChatCall): JsonObject = body(call, id(call.baseUrl))

    private fun body(call: ChatCall, endpoint: String): JsonObject = buildJsonObject {
        put("model", call.model)
        if (!call.system.isNullOrEmpty()) put("instructions", call.system)
        put("store", false)
        putJsonArray("input") {
            for (m in call.messages) {
                val role = if (m.role == Role.Assistant) "assistant" else "user"
                val content = buildJsonArray {
                    m.parts.forEach { p ->
                        when (p) {
                            is Part.Text -> if (p.text.isNotEmpty()) addJsonObject {
                                put("type", if (role == "assistant") "output_text" else "input_text"); put("text", p.text)
                            }
                            is Part.Image -> addJsonObject {
                                put("type", "input_image"); put("image_url", "data:${p.mime};base64,${p.pngBase64}")
                            }
                            else -> Unit
                        }
                    }
                }
                m.parts.forEach { p ->
                    when (p) {
                        is Part.Thinking -> reasoningItem(p, endpoint)?.let { add(it) }
                        is Part.ToolCall -> addJsonObject {
                            put("type", "function_call"); put("call_id", p.id); put("name", p.name); put("arguments", p.argsJson)
                        }
                        is Part.ToolResult -> addJsonObject {
                            put("type", "function_call_output"); put("call_id", p.callId); put("output", p.content)
                        }
                        else -> Unit
                    }
                }
                if (content.isNotEmpty()) addJsonObject { put("role", role); put("content", content) }
            }
        }
        if (call.tools.isNotEmpty()) putJsonArray("tools") {
            call.tools.forEach { t ->
                addJsonObject {
                    put("type", "function"); put("name", t.name); put("description", t.description); put("parameters", Wire.schema(t))
                }
            }
        }
        call.reasoningEffort?.let { e ->
            putJsonObject("reasoning") { put("effort", e); put("summary", "auto") }
            putJsonArray("include") { add(kotlinx.serialization.json.JsonPrimitive("reasoning.encrypted_content")) }
        }
        call.maxOutputTokens?.let { put("max_output_tokens", it) }
        if (call.stream) put("stream", true)
    }

    /** The reasoning item to send back: only one this endpoint encrypted. */
    private fun reasoningItem(p: Part.Thinking, endpoint: String): JsonObject? {
        val marker = p.opaque?.let { runCatching { Wire.obj(it) }.getOrNull() } ?: return null
        if (Wire.str(marker["endpoint"]) != endpoint) return null
        val enc = Wire.str(marker["encrypted"]) ?: return null
        return buildJsonObject {
            put("type", "reasoning")
            put("encrypted_content", enc)
            putJsonArray("summary") { if (p.text.isNotEmpty()) addJsonObject { put("type", "summary_text"); put("text", p.text) } }
        }
    }

    override fun request(call: ChatCall): Request {
        val body = body(call)
        return Wire.post(Wire.joinUrl(call.baseUrl, "responses"), body, buildMap {
            call.apiKey?.takeIf { it.isNotEmpty() }?.let { put("Authorization", "Bearer $it") }
            putAll(call.headers)
        }, InferenceRequest(call.provider, call.model, protocol, body, call.messages))
    }

    fun usage(o: JsonObject?): Usage? = o?.let {
        Usage(
            inputTokens = Wire.int(it["input_tokens"]) ?: 0,
            outputTokens = Wire.int(it["output_tokens"]) ?: 0,
            cachedInputTokens = Wire.int((it["input_tokens_details"] as? JsonObject)?.get("cached_tokens")) ?: 0,
            reasoningTokens = Wire.int((it["output_tokens_details"] as? JsonObject)?.get("reasoning_tokens")) ?: 0,
        )
    }

    /** Reads a response object (whole, or the one a `response.completed` event carries). */
    fun readResponse(o: JsonObject, endpoint: String): ModelReply {
        when (Wire.str(o["status"])) {
            "failed" -> throw ModelErrors.fromHttp(500, o["error"]?.let { buildJsonObject { put("error", it) }.toString() } ?: o.toString(), null, Wire.str(o["model"]).orEmpty())
        }
        val parts = mutableListOf<Part>()
        (o["output"] as? JsonArray).orEmpty().forEach { item ->
            val it = item as? JsonObject ?: return@forEach
            when (Wire.str(it["type"])) {
                "message" -> (it["content"] as? JsonArray).orEmpty().forEach { c ->
                    val co = c as? JsonObject ?: return@forEach
                    when (Wire.str(co["type"])) {
                        "output_text" -> parts += Part.Text(Wire.str(co["text"]).orEmpty())
                        "refusal" -> throw ModelError.ContentRefused(Wire.str(co["refusal"]).orEmpty())
                    }
                }
                "function_call" -> parts += Part.ToolCall(Wire.str(it["call_id"]).orEmpty(), Wire.str(it["name"]).orEmpty(), Wire.str(it["arguments"]) ?: "{}")
                "reasoning" -> {
                    val summary = (it["summary"] as? JsonArray).orEmpty().joinToString("\n") { s -> Wire.str((s as? JsonObject)?.get("text")).orEmpty() }
                    val opaque = Wire.str(it["encrypted_content"])?.let { enc ->
                        buildJsonObject { put("endpoint", endpoint); put("encrypted", enc) }.toString()
                    }
                    if (summary.isNotEmpty() || opaque != null) parts += Part.Thinking(summary, opaque)
                }
            }
        }
        val incomplete = Wire.str((o["incomplete_details"] as? JsonObject)?.get("reason"))
        val stop = when {
            parts.any { it is Part.ToolCall } -> StopReason.ToolUse
            incomplete == "max_output_tokens" -> StopReason.MaxTokens
            incomplete != null -> StopReason.Other
            else -> StopReason.EndTurn
        }
        return ModelReply(parts, stop, usage(o["usage"] as? JsonObject))
    }

    override fun readReply(body: String, endpoint: String): ModelReply = readResponse(Wire.obj(body), endpoint)

    override fun streamReader(endpoint: String, onText: (String) -> Unit): StreamReader = object : StreamReader {
        var done: ModelReply? = null

        override fun onData(data: String) {
            val o = Wire.obj(data)
            when (Wire.str(o["type"])) {
                "response.output_text.delta" -> Wire.str(o["delta"])?.takeIf { it.isNotEmpty() }?.let(onText)
                "response.reasoning_summary_text.delta" -> onText("")
                "response.completed", "response.incomplete", "response.failed" ->
                    done = readResponse(o["response"] as? JsonObject ?: JsonObject(emptyMap()), endpoint)
                "error" -> throw ModelErrors.fromHttp(500, buildJsonObject { put("error", o) }.toString(), null, "")
            }
        }

        override fun finish(): ModelReply = done ?: throw ModelError.StreamCut("流在 response.completed 之前结束")
    }

    override fun listRequest(baseUrl: String, apiKey: String?, headers: Map<String, String>) =
        OpenAiChatWire.listRequest(baseUrl, apiKey, headers)

    override fun readModelList(body: String): List<String> = OpenAiChatWire.readModelList(body)
}
