package com.dradedex.agent.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** OpenAI-compatible chat completions (`/chat/completions`), also spoken by the xAI account kind. */
object OpenAiChatWire : ModelEndpoint {
    override val protocol = InferenceProtocol.OpenAiChat

    override fun body(call: ChatCall): JsonObject = buildJsonObject {
        put("model", call.model)
        put("messages", messages(call.system, call.messages))
        if (call.tools.isNotEmpty()) {
            putJsonArray("tools") {
                call.tools.forEach { t ->
                    addJsonObject {
                        put("type", "function")
                        putJsonObject("function") {
                            put("name", t.name)
                            put("description", t.description)
                            put("parameters", Wire.schema(t))
                        }
                    }
                }
            }
        }
        call.reasoningEffort?.let { put("reasoning_effort", it) }
        call.maxOutputTokens?.let { put("max_tokens", it) }
        if (call.stream) {
            put("stream", true)
            putJsonObject("stream_options") { put("include_usage", true) }
        }
    }

    private fun messages(system: String?, messages: List<Message>): JsonArray = buildJsonArray {
        if (!system.isNullOrEmpty()) addJsonObject { put("role", "system"); put("content", system) }
        for (m in messages) {
            when (m.role) {
                Role.System -> addJsonObject { put("role", "system"); put("content", m.text) }
                Role.Tool -> m.parts.forEach { p ->
                    when (p) {
                        is Part.ToolResult -> addJsonObject {
                            put("role", "tool"); put("tool_call_id", p.callId); put("content", p.content)
                        }
                        // Images a tool produced go in a following user turn: tool messages carry text only.
                        is Part.Image -> addJsonObject { put("role", "user"); put("content", buildJsonArray { add(image(p)) }) }
                        is Part.Text -> addJsonObject { put("role", "user"); put("content", p.text) }
                        else -> Unit
                    }
                }
                Role.Assistant -> addJsonObject {
                    put("role", "assistant")
                    put("content", m.text)
                    val calls = m.parts.filterIsInstance<Part.ToolCall>()
                    if (calls.isNotEmpty()) putJsonArray("tool_calls") {
                        calls.forEach { c ->
                            addJsonObject {
                                put("id", c.id); put("type", "function")
                                putJsonObject("function") { put("name", c.name); put("arguments", c.argsJson) }
                            }
                        }
                    }
                }
                Role.User -> addJsonObject {
                    put("role", "user")
                    if (m.parts.none { it is Part.Image }) {
                        put("content", m.text)
                    } else {
                        putJsonArray("content") {
                            m.parts.forEach { p ->
                                when (p) {
                                    is Part.Text -> addJsonObject { put("type", "text"); put("text", p.text) }
                                    is Part.Image -> add(image(p))
                                    else -> Unit
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun image(p: Part.Image) = buildJsonObject {
        put("type", "image_url")
        putJsonObject("image_url") { put("url", "data:${p.mime};base64,${p.pngBase64}") }
    }

    override fun request(call: ChatCall): okhttp3.Request {
        val body = body(call)
        return Wire.post(
            Wire.joinUrl(call.baseUrl, "chat/completions"),
            body,
            buildMap {
                call.apiKey?.takeIf { it.isNotEmpty() }?.let { put("Authorization", "Bearer $it") }
                putAll(call.headers)
            },
            InferenceRequest(call.provider, call.model, protocol, body, call.messages),
        )
    }

    fun usage(o: JsonObject?): Usage? {
        o ?: return null
        return Usage(
            inputTokens = Wire.int(o["prompt_tokens"]) ?: 0,
            outputTokens = Wire.int(o["completion_tokens"]) ?: 0,
            cachedInputTokens = Wire.int((o["prompt_tokens_details"] as? JsonObject)?.get("cached_tokens")) ?: 0,
            reasoningTokens = Wire.int((o["completion_tokens_details"] as? JsonObject)?.get("reasoning_tokens")) ?: 0,
        )
    }

    fun stop(reason: String?, hasCalls: Boolean): StopReason = when {
        hasCalls || reason == "tool_calls" || reason == "function_call" -> StopReason.ToolUse
        reason == "length" -> StopReason.MaxTokens
        reason == "stop" || reason == null -> StopReason.EndTurn
        else -> StopReason.Other
    }

    override fun readReply(body: String, endpoint: String): ModelReply {
        val o = Wire.obj(body)
        val choice = (o["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
            ?: throw ModelError.BadResponse("响应里没有 choices")
        val msg = choice["message"] as? JsonObject ?: JsonObject(emptyMap())
        val parts = mutableListOf<Part>()
        (Wire.str(msg["reasoning_content"]) ?: Wire.str(msg["reasoning"]))?.takeIf { it.isNotEmpty() }?.let { parts += Part.Thinking(it) }
        Wire.str(msg["content"])?.takeIf { it.isNotEmpty() }?.let { parts += Part.Text(it) }
        (msg["tool_calls"] as? JsonArray)?.forEach { c ->
            val co = c as JsonObject
            val f = co["function"] as? JsonObject ?: return@forEach
            parts += Part.ToolCall(Wire.str(co["id"]).orEmpty(), Wire.str(f["name"]).orEmpty(), Wire.str(f["arguments"]) ?: "{}")
        }
        return ModelReply(parts, stop(Wire.str(choice["finish_reason"]), parts.any { it is Part.ToolCall }), usage(o["usage"] as? JsonObject))
    }

    override fun streamReader(endpoint: String, onText: (String) -> Unit): StreamReader = object : StreamReader {
        val text = StringBuilder()
        val thinking = StringBuilder()
        val calls = sortedMapOf<Int, Triple<StringBuilder, StringBuilder, StringBuilder>>()
        var finish: String? = null
        var usage: Usage? = null
        var done = false

        override fun onData(data: String) {
            if (data.trim() == "[DONE]") { done = true; return }
            val o = Wire.obj(data)
            (o["error"] as? JsonObject)?.let { throw ModelErrors.fromHttp(Wire.int(it["code"]) ?: 500, data, null, "") }
            usage(o["usage"] as? JsonObject)?.let { usage = it }
            val choice = (o["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return
            Wire.str(choice["finish_reason"])?.let { finish = it }
            val delta = choice["delta"] as? JsonObject ?: return
            (Wire.str(delta["reasoning_content"]) ?: Wire.str(delta["reasoning"]))?.let {
                thinking.append(it)
                // An empty chunk tells the pool the model is thinking, without counting as a first token.
                onText("")
            }
            Wire.str(delta["content"])?.takeIf { it.isNotEmpty() }?.let { text.append(it); onText(it) }
            (delta["tool_calls"] as? JsonArray)?.forEach { c ->
                val co = c as JsonObject
                val i = Wire.int(co["index"]) ?: 0
                val slot = calls.getOrPut(i) { Triple(StringBuilder(), StringBuilder(), StringBuilder()) }
                Wire.str(co["id"])?.let { slot.first.append(it) }
                (co["function"] as? JsonObject)?.let { f ->
                    Wire.str(f["name"])?.let { slot.second.append(it) }
                    Wire.str(f["arguments"])?.let { slot.third.append(it) }
                }
            }
        }

        override fun finish(): ModelReply {
            if (!done && finish == null) throw ModelError.StreamCut("流在 finish_reason 之前结束")
            val parts = mutableListOf<Part>()
            if (thinking.isNotEmpty()) parts += Part.Thinking(thinking.toString())
            if (text.isNotEmpty()) parts += Part.Text(text.toString())
            calls.values.forEach { (id, name, args) -> parts += Part.ToolCall(id.toString(), name.toString(), args.toString().ifEmpty { "{}" }) }
            return ModelReply(parts, stop(finish, calls.isNotEmpty()), usage)
        }
    }

    override fun listRequest(baseUrl: String, apiKey: String?, headers: Map<String, String>) =
        Wire.get(Wire.joinUrl(baseUrl, "models"), buildMap {
            apiKey?.takeIf { it.isNotEmpty() }?.let { put("Authorization", "Bearer $it") }
            putAll(headers)
        })

    override fun readModelList(body: String): List<String> {
        val o = Wire.obj(body)
        val data = (o["data"] as? JsonArray) ?: (o["models"] as? JsonArray) ?: return emptyList()
        return data.mapNotNull { Wire.str((it as? JsonObject)?.get("id")) ?: Wire.str(it) }
    }
}
