package com.dradedex.agent.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** One chat request, in wire-neutral form. */
data class ChatCall(
    val baseUrl: String,
    val apiKey: String?,
    val model: String,
    val system: String?,
    val messages: List<Message>,
    val tools: List<ToolSpec>,
    val stream: Boolean,
    /** Provider name for traces. */
    val provider: String = "",
    val headers: Map<String, String> = emptyMap(),
    val reasoningEffort: String? = null,
    val maxOutputTokens: Int? = null,
)

/**
 * Reads one streamed answer, one SSE data payload at a time; [finish] gives the reply once the
 * stream ended, and throws [ModelError.StreamCut] when it ended before the answer was complete.
 */
interface StreamReader {
    fun onData(data: String)

    fun finish(): ModelReply
}

/**
 * A wire kind: how a provider's chat and model-list requests are written and how their answers
 * are read. [id] names the endpoint for signed thinking (a signature goes back only where it came
 * from).
 */
interface ModelEndpoint {
    val protocol: InferenceProtocol

    fun id(baseUrl: String): String = "${protocol.name}@${baseUrl.trimEnd('/')}"

    /** The JSON body of [call]. */
    fun body(call: ChatCall): JsonObject

    /** The HTTP request for [call], tagged with its [InferenceRequest]. */
    fun request(call: ChatCall): Request

    /** Reads a whole answer; [endpoint] is [id] of the base URL, qualifying thinking signatures. */
    fun readReply(body: String, endpoint: String): ModelReply

    fun streamReader(endpoint: String, onText: (String) -> Unit): StreamReader

    fun listRequest(baseUrl: String, apiKey: String?, headers: Map<String, String>): Request

    fun readModelList(body: String): List<String>
}

internal object Wire {
    val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    private val JSON = "application/json".toMediaType()

    fun post(url: String, body: JsonObject, headers: Map<String, String>, tag: InferenceRequest): Request =
        Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).apply {
            headers.forEach { (k, v) -> header(k, v) }
        }.tag(InferenceRequest::class.java, tag).build()

    fun get(url: String, headers: Map<String, String>): Request =
        Request.Builder().url(url).get().apply { headers.forEach { (k, v) -> header(k, v) } }.build()

    fun obj(text: String): JsonObject =
        runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse {
            throw ModelError.BadResponse("无法解析的响应: ${text.take(200)}")
        }

    fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.contentOrNull

    fun int(e: JsonElement?): Int? = (e as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt()

    /** The tool arguments as a JSON object; a malformed string becomes an empty object. */
    fun args(argsJson: String): JsonObject =
        runCatching { json.parseToJsonElement(argsJson.ifBlank { "{}" }).jsonObject }.getOrElse { JsonObject(emptyMap()) }

    fun schema(spec: ToolSpec): JsonObject =
        runCatching { json.parseToJsonElement(spec.parametersJsonSchema).jsonObject }
            .getOrElse { JsonObject(mapOf("type" to JsonPrimitive("object"))) }

    fun joinUrl(base: String, path: String): String = base.trimEnd('/') + "/" + path.trimStart('/')
}
