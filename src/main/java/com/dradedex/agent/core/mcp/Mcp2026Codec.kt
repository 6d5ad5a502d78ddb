/*
 * Converts between typed MCP task and elicitation models and kotlinx JSON objects for JSON-RPC
 * traffic. Request encoders build a params object and hand it to `jsonRpcRequest` for the
 * envelope; response and result codecs work on bare objects without an envelope. Decoders check
 * required string fields and throw `IllegalArgumentException`, except `decodeTaskInfo`, which uses
 * `error()` and so throws `IllegalStateException`. `toTaskInfo` maps a `RemoteTask` through
 * `RemoteStatus` into the same `McpTaskInfo` that `encodeTaskInfo` writes out. The object holds no
 * state, so calls need no order.
 */
package com.dradedex.agent.core.mcp

import com.dradedex.agent.core.remote.RemoteStatus
import com.dradedex.agent.core.remote.RemoteTask
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Codecs for the MCP task and elicitation surfaces:
 *
 *  - **Tasks:** `tasks/get`, `tasks/result`, `tasks/cancel` JSON-RPC
 *    request/response shapes, plus a projection of a
 *    [com.dradedex.agent.core.remote.RemoteTask] record onto the MCP `Task` shape
 *    (taskId / status / statusMessage / createdAt / lastUpdatedAt / ttl /
 *    pollInterval).
 *
 *  - **Elicitation:** the `elicitation/create` server-to-client
 *    request and the client's `{action, content}` response.
 */
internal object Mcp2026Codec {

    /**
     * Key nested under `_meta` in a `CallToolResult`. `encodeTaskCallResult` writes it and
     * `decodeTaskCallResult` reads it back, so the two must agree.
     */
    const val META_RELATED_TASK = "io.modelcontextprotocol/related-task"

    // ---- JSON-RPC method names -------------------------------------------------------------

    const val METHOD_TASKS_GET = "tasks/get"
    const val METHOD_TASKS_RESULT = "tasks/result"
    const val METHOD_TASKS_CANCEL = "tasks/cancel"
    const val METHOD_ELICITATION_CREATE = "elicitation/create"

    // ---- Tasks: encode RPC requests --------------------------------------------------------

    /** `tasks/get` request. Adds `_meta` when [meta] is non-null. */
    fun encodeTaskGetRequest(id: JsonElement, taskId: String, meta: JsonObject? = null): JsonObject =
        jsonRpcRequest(id, METHOD_TASKS_GET, buildJsonObject {
            put("taskId", taskId)
            // A null `meta` leaves the `_meta` key out entirely instead of writing a JSON null.
            // The same holds for the result and cancel encoders below.
            if (meta != null) put("_meta", meta)
        })

    /**
     * Builds the same params shape as `encodeTaskGetRequest`; only the method name differs.
     */
    fun encodeTaskResultRequest(id: JsonElement, taskId: String, meta: JsonObject? = null): JsonObject =
        jsonRpcRequest(id, METHOD_TASKS_RESULT, buildJsonObject {
            put("taskId", taskId)
            if (meta != null) put("_meta", meta)
        })

    fun encodeTaskCancelRequest(id: JsonElement, taskId: String, meta: JsonObject? = null): JsonObject =
        jsonRpcRequest(id, METHOD_TASKS_CANCEL, buildJsonObject {
            put("taskId", taskId)
            if (meta != null) put("_meta", meta)
        })

    /**
     * Decode the `taskId` param from `tasks/get|result|cancel`. Accepts `taskId` and falls back
     * to a `task_id` alias; outbound codecs always emit `taskId`.
     */
    fun decodeTaskIdParams(params: JsonObject): String {
        // `taskId` wins whenever the key exists, even if its value is not a string. For
        // `{"taskId": 5, "task_id": "a"}`, raw is `5`, which fails the string check and throws;
        // the alias is read only when `taskId` is absent.
        val raw = params["taskId"] ?: params["task_id"]
        // The value is trimmed before the emptiness check, so `"  "` throws and a returned id
        // never has surrounding whitespace.
        return (raw as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("params.taskId must be a non-empty string")
    }

    // ---- Tasks: McpTaskInfo ----------------------------------------------------------------

    /** Encode an [McpTaskInfo] as the MCP `Task` object returned by `tasks/get`. */
    fun encodeTaskInfo(info: McpTaskInfo): JsonObject = buildJsonObject {
        // Null optional fields are omitted. The `Ms`-suffixed properties go out under the wire
        // names `ttl` and `pollInterval`.
        put("taskId", info.taskId)
        put("status", info.status.wire)
        info.statusMessage?.let { put("statusMessage", it) }
        info.createdAt?.let { put("createdAt", it) }
        info.lastUpdatedAt?.let { put("lastUpdatedAt", it) }
        info.ttlMs?.let { put("ttl", it) }
        info.pollIntervalMs?.let { put("pollInterval", it) }
    }

    /** Parse the MCP `Task` result for `tasks/get`. */
    fun decodeTaskInfo(obj: JsonObject): McpTaskInfo {
        // Unlike `decodeTaskIdParams`, a taskId that trims to an empty string is accepted here.
        val taskId = (obj["taskId"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?.trim() ?: error("taskId is required")
        val statusRaw = (obj["status"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?: error("status is required")
        // An unrecognised status string fails the whole decode rather than falling back to a
        // default.
        val status = McpTaskStatus.fromWire(statusRaw)
            ?: error("Unknown MCP task status: $statusRaw")
        // Missing or non-string optional strings become null. `longOrNull` parses the primitive's
        // content, so `500` and `"500"` both give 500, while `1.5` gives null.
        return McpTaskInfo(
            taskId = taskId,
            status = status,
            statusMessage = (obj["statusMessage"] as? JsonPrimitive)?.takeIf { it.isString }
                ?.contentOrNull,
            createdAt = (obj["createdAt"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull,
            lastUpdatedAt = (obj["lastUpdatedAt"] as? JsonPrimitive)?.takeIf { it.isString }
                ?.contentOrNull,
            ttlMs = (obj["ttl"] as? JsonPrimitive)?.longOrNull,
            pollIntervalMs = (obj["pollInterval"] as? JsonPrimitive)?.longOrNull,
        )
    }

    // ---- Tasks: CallToolResult wrappers ----------------------------------------------------

    /**
     * Wrap a [McpTaskCallResult] as an MCP `CallToolResult`. The `text` field is projected to a
     * single `text` content block when [McpTaskCallResult.content] is empty; otherwise the
     * supplied [McpTaskCallResult.content] is emitted verbatim (multi-content path).
     */
    fun encodeTaskCallResult(result: McpTaskCallResult): JsonObject = buildJsonObject {
        // Supplied content blocks take priority, and `result.text` is then not written at all.
        if (result.content.isNotEmpty()) {
            putJsonArray("content") { result.content.forEach { add(it) } }
        } else {
            // The fallback always yields exactly one text block, even when `text` is empty.
            putJsonArray("content") {
                add(buildJsonObject {
                    put("type", "text")
                    put("text", result.text)
                })
            }
        }
        result.structuredContent?.let { put("structuredContent", it) }
        // `isError` is always written, including when it is false.
        put("isError", result.isError)
        // Produces `{"_meta": {META_RELATED_TASK: {"taskId": id}}}` only when a related task id is
        // set.
        result.relatedTaskId?.let { id ->
            putJsonObject("_meta") {
                putJsonObject(META_RELATED_TASK) { put("taskId", id) }
            }
        }
    }

    /**
     * Parse an MCP `CallToolResult`. The text is the joined `text` content blocks, falling back to
     * the serialized `structuredContent` (or an empty string) when there are none.
     */
    fun decodeTaskCallResult(obj: JsonObject): McpTaskCallResult {
        // A missing `content` gives an empty list, and non-object entries are silently dropped.
        val content = (obj["content"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        // For blocks `[{type:text,text:"a"}, {type:image}, {type:text,text:"b"}]` the text is
        // `"a\nb"`. If the joined text is empty, including a single text block with `""`, the
        // serialized `structuredContent` is used, or `""` if that is absent.
        val text = content.mapNotNull { block ->
            if ((block["type"] as? JsonPrimitive)?.contentOrNull == "text") {
                (block["text"] as? JsonPrimitive)?.contentOrNull
            } else {
                null
            }
        }.joinToString("\n").ifEmpty {
            (obj["structuredContent"] as? JsonObject)?.toString() ?: ""
        }
        // Yields null if any level of `_meta` → related-task → `taskId` is missing or has the
        // wrong JSON type.
        val relatedTaskId = (((obj["_meta"] as? JsonObject)?.get(META_RELATED_TASK) as? JsonObject)
            ?.get("taskId") as? JsonPrimitive)?.contentOrNull
        // A missing or non-boolean `isError` is read as false.
        return McpTaskCallResult(
            text = text,
            content = content,
            structuredContent = obj["structuredContent"] as? JsonObject,
            isError = (obj["isError"] as? JsonPrimitive)?.booleanOrNull ?: false,
            relatedTaskId = relatedTaskId,
        )
    }

    // ---- Tasks: convert RemoteTask → McpTaskInfo -------------------------------------------

    /** Build an [McpTaskInfo] projection of a [RemoteTask] wire record. */
    internal fun toTaskInfo(
        task: RemoteTask,
        statusOverride: String? = null,
    ): McpTaskInfo {
        // A non-null override is passed as-is to `fromRemoteStatus`, skipping `RemoteStatus.of`.
        val state = statusOverride ?: RemoteStatus.of(task.state)
        val mcpStatus = McpTaskStatus.fromRemoteStatus(state)
        val data = RemoteStatus.describe(task)
        // The first of progress, question, reason or answer found as a primitive becomes the
        // status message. If none is present, the state string itself is used.
        val progress = (data["progress"] as? JsonPrimitive)?.contentOrNull
            ?: (data["question"] as? JsonPrimitive)?.contentOrNull
            ?: (data["reason"] as? JsonPrimitive)?.contentOrNull
            ?: (data["answer"] as? JsonPrimitive)?.contentOrNull
            ?: state
        // `createdAt` is the task's epoch-millis time rendered as an ISO-8601 UTC instant, but
        // `lastUpdatedAt` is the time of this call. The poll interval is 500 ms while the task is
        // non-terminal and null once it is terminal, so `encodeTaskInfo` then omits it.
        return McpTaskInfo(
            taskId = task.id,
            status = mcpStatus,
            statusMessage = progress,
            createdAt = Instant.ofEpochMilli(task.createdAtMs).toString(),
            lastUpdatedAt = Instant.now().toString(),
            pollIntervalMs = if (mcpStatus.isTerminal) null else 500L,
        )
    }

    // ---- Elicitation -----------------------------------------------------------------------

    /** Encode an `elicitation/create` JSON-RPC **request** (server-to-client). */
    fun encodeElicitationCreateRequest(
        id: JsonElement,
        request: McpElicitationRequest,
        meta: JsonObject? = null,
    ): JsonObject = jsonRpcRequest(id, METHOD_ELICITATION_CREATE, encodeElicitationCreateParams(request, meta))

    /** Encode only the params of an `elicitation/create` request (no JSON-RPC envelope). */
    fun encodeElicitationCreateParams(
        request: McpElicitationRequest,
        meta: JsonObject? = null,
    ): JsonObject = buildJsonObject {
        // The mode is always written, so a decoder never has to fall back to the FORM default for
        // output from this encoder.
        put("mode", request.mode.wire)
        put("message", request.message)
        when (request.mode) {
            McpElicitationMode.FORM -> {
                // FORM output always carries `requestedSchema`, using an empty object when none is
                // set, because the decoder rejects FORM params without an object schema.
                put("requestedSchema", request.requestedSchema ?: JsonObject(emptyMap()))
            }
            McpElicitationMode.URL -> {
                // URL fields are written only when non-null, yet `decodeElicitationCreateParams`
                // requires both `url` and `elicitationId` for URL mode.
                request.url?.let { put("url", it) }
                request.elicitationId?.let { put("elicitationId", it) }
            }
        }
        // `_meta` sits inside params, not on the JSON-RPC envelope.
        if (meta != null) put("_meta", meta)
    }

    /** Parse an `elicitation/create` params object into a typed [McpElicitationRequest]. */
    fun decodeElicitationCreateParams(params: JsonObject): McpElicitationRequest {
        // The message is trimmed and must be non-empty in both modes.
        val message = (params["message"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("params.message must be a non-empty string")
        val modeWire = (params["mode"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        // A missing or non-string mode, such as `"mode": 3`, defaults to FORM. A string that
        // `fromWire` does not recognise throws instead.
        val mode = modeWire?.let {
            McpElicitationMode.fromWire(it)
                ?: throw IllegalArgumentException("Unsupported elicitation mode: $it")
        } ?: McpElicitationMode.FORM
        return when (mode) {
            // Any `url` or `elicitationId` in form params is ignored.
            McpElicitationMode.FORM -> McpElicitationRequest(
                mode = McpElicitationMode.FORM,
                message = message,
                requestedSchema = params["requestedSchema"] as? JsonObject
                    ?: throw IllegalArgumentException(
                        "params.requestedSchema must be an object for form elicitation",
                    ),
            )
            // Both `url` and `elicitationId` are trimmed and required, and `requestedSchema` is
            // ignored in this mode.
            McpElicitationMode.URL -> {
                val url = (params["url"] as? JsonPrimitive)?.takeIf { it.isString }
                    ?.contentOrNull
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: throw IllegalArgumentException("params.url must be a non-empty string for url elicitation")
                val elicitationId = (params["elicitationId"] as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.contentOrNull
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: throw IllegalArgumentException(
                        "params.elicitationId must be a non-empty string for url elicitation",
                    )
                McpElicitationRequest(
                    mode = McpElicitationMode.URL,
                    message = message,
                    url = url,
                    elicitationId = elicitationId,
                )
            }
        }
    }

    /** Encode the user's response back to the elicitation request. */
    fun encodeElicitationResponse(response: McpElicitationResponse): JsonObject = buildJsonObject {
        put("action", response.action.wire)
        val content = response.content
        // Content is sent only with ACCEPT; for any other action it is dropped even when set.
        if (content != null && response.action == McpElicitationAction.ACCEPT) {
            put("content", content)
        }
    }

    /** Parse the elicitation response sent by the client. */
    fun decodeElicitationResponse(obj: JsonObject): McpElicitationResponse {
        val wire = (obj["action"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?: throw IllegalArgumentException("elicitation response.action is required")
        // The decoder does not tie content to the action: any object under `content` is kept, and
        // anything else becomes null.
        val action = McpElicitationAction.fromWire(wire)
            ?: throw IllegalArgumentException("Unsupported elicitation action: $wire")
        return McpElicitationResponse(
            action = action,
            content = obj["content"] as? JsonObject,
        )
    }

    // ---- Envelope helpers ------------------------------------------------------------------

    private fun jsonRpcRequest(
        id: JsonElement,
        method: String,
        params: JsonObject,
    ): JsonObject = buildJsonObject {
        // `id` is a `JsonElement`, so numeric and string request ids are copied into the envelope
        // unchanged.
        put("jsonrpc", "2.0")
        put("id", id)
        put("method", method)
        put("params", params)
    }

}
