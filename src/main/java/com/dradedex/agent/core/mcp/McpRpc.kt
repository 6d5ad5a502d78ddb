/*
 * Turns one HTTP POST into one JSON-RPC reply for an MCP endpoint. handle checks the transport
 * (method, Content-Type, Accept), parses a single JSON-RPC 2.0 message, and answers client
 * responses and notifications with a bare 202. It routes real requests to the modern or the legacy
 * dispatcher, depending on whether params._meta carries a protocol version. Both dispatchers share
 * the same task, tool and elicitation helpers, which return small sealed results that each
 * dispatcher maps to its own error shape. The elicitation responder is mutable state read both
 * when answering elicitation/create and when building capabilities, so setting it changes what
 * later replies advertise.
 */
package com.dradedex.agent.core.mcp

import com.dradedex.agent.core.remote.HttpRequest
import com.dradedex.agent.core.remote.HttpResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.util.Base64

/**
 * The MCP request dispatcher.
 *
 * A request carrying `_meta.io.modelcontextprotocol/protocolVersion` (other
 * than `initialize`) is handled as the modern, stateless protocol; anything
 * else goes through the 2025-era dispatch.
 *
 * Modern requests are checked against the header/body mirror rules before any
 * work runs.
 */
class McpRpc(
    private val tools: McpTaskTools,
    private val serverVersion: String,
    /** Called with the remote address and, if known, the client name for each request. */
    private val onRequest: (InetAddress, String?) -> Unit = { _, _ -> },
) {
    // Delegates to the primary constructor, whose initializers (including onElicitation = null)
    // run first, so the assignment in this body is the value that stays.
    constructor(
        tools: McpTaskTools,
        serverVersion: String,
        onRequest: (InetAddress, String?) -> Unit,
        onElicitation: (suspend (McpElicitationRequest) -> McpElicitationResponse)?,
    ) : this(tools, serverVersion, onRequest) {
        this.onElicitation = onElicitation
    }

    /** Replace the elicitation responder after construction. */
    fun withElicitationHandler(handler: suspend (McpElicitationRequest) -> McpElicitationResponse): McpRpc {
        // Returns the same instance so it can be chained; capabilities() reads the field on every
        // call, so initialize and server/discover replies advertise elicitation from then on.
        onElicitation = handler
        return this
    }

    /** Owner-mediated elicitation. Null = the capability is not advertised. */
    private var onElicitation: (suspend (McpElicitationRequest) -> McpElicitationResponse)? = null

    // Checks run in a fixed order, and the first failure returns: transport checks, parsing,
    // message shape, id, params, then dispatch. Transport and message-shape failures carry no id,
    // because none has been read yet or it could not be trusted.
    fun handle(req: HttpRequest): HttpResponse {
        if (req.method != "POST") {
            return transportError(405, "Only POST is supported on this endpoint", mapOf("Allow" to "POST"))
        }
        // Media type parameters such as a charset are ignored.
        val contentType = req.header("content-type")?.substringBefore(';')?.trim()?.lowercase()
        // For example, "Application/JSON; charset=utf-8" becomes "application/json" and passes,
        // while a missing header yields null and gets 415.
        if (contentType != "application/json") {
            return transportError(415, "Content-Type must be application/json")
        }
        // The Accept header, when present, must allow a JSON response.
        // text/event-stream is accepted but never required.
        val accept = req.header("accept")?.lowercase()
        if (accept != null &&
            !accept.contains("application/json") &&
            "*/*" !in accept &&
            "application/*" !in accept &&
            !accept.contains("text/event-stream")
        ) {
            return transportError(406, "Accept must include application/json")
        }

        // Any decoding or parse failure becomes null through runCatching, so malformed JSON always
        // gets PARSE_ERROR with HTTP 400 and no id.
        val root = runCatching { json.parseToJsonElement(req.body.toString(Charsets.UTF_8)) }.getOrNull()
            ?: return error(400, null, PARSE_ERROR, "Parse error")
        // Batches are rejected.
        if (root is JsonArray) return error(400, null, INVALID_REQUEST, "Batches are not supported")
        val obj = root as? JsonObject
        if (obj == null || (obj["jsonrpc"] as? JsonPrimitive)?.content != "2.0") {
            return error(400, null, INVALID_REQUEST, "Not a JSON-RPC 2.0 message")
        }
        // A method that is not a JSON string, such as a number, is treated as absent.
        val method = (obj["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val id = obj["id"]
        // Without a method, only an object carrying result or error is accepted, as a reply from
        // the client to something the server sent.
        if (method == null) {
            // A JSON-RPC response from the client; acknowledged without a body.
            if ("result" in obj || "error" in obj) return HttpResponse.empty(202)
            return error(400, null, INVALID_REQUEST, "Missing method")
        }
        // A message with a method but no id is a notification, so it is reported with no client
        // name and never dispatched.
        if (id == null) {
            // A notification; nothing to answer.
            onRequest(req.remote, null)
            return HttpResponse.empty(202)
        }
        // Request IDs must be strings or numbers.
        if (id !is JsonPrimitive || id is JsonNull || (!id.isString && id.content.toLongOrNull() == null && id.content.toDoubleOrNull() == null)) {
            return error(400, null, INVALID_REQUEST, "id must be a string or a number")
        }

        // Absent or JSON-null params become an empty object. An array or primitive is rejected,
        // and from this point on errors echo the id.
        val params = (obj["params"]?.takeUnless { it == JsonNull } ?: JsonObject(mapOf())) as? JsonObject
            ?: return error(400, id, INVALID_PARAMS, "params must be an object")

        val meta = params["_meta"] as? JsonObject
        // The version is read only when _meta is an object and the key holds a primitive;
        // otherwise the request falls through to legacy dispatch.
        val version = (meta?.get(META_VERSION) as? JsonPrimitive)?.contentOrNull
        // A modern request says so in _meta and must also mirror it in the HTTP headers.
        if (meta != null && version != null && method != "initialize") {
            return modern(req, id, method, params, meta, version)
        }
        return legacy(req, id, method, params)
    }

    /** Stateless (2026-07-28) dispatch. Header mirrors are enforced here. */
    private fun modern(req: HttpRequest, id: JsonElement, method: String, params: JsonObject, meta: JsonObject, version: String): HttpResponse {
        // The protocol version and method in the body must be mirrored in headers.
        val headerVersion = req.header("mcp-protocol-version")
            ?: return error(400, id, HEADER_MISMATCH, "Missing MCP-Protocol-Version header")
        // The strings are compared exactly. Because this runs before the support check, a mismatch
        // is reported as HEADER_MISMATCH even when both sides name an unsupported version.
        if (headerVersion != version) {
            return error(400, id, HEADER_MISMATCH, "Header mismatch: MCP-Protocol-Version '$headerVersion' does not match body '$version'")
        }
        // Only versions that passed the mirror check reach here. Unknown ones get the
        // UNSUPPORTED_VERSION reply, which lists every version the server accepts.
        if (version !in MODERN_VERSIONS) return unsupported(id, version)
        val headerMethod = req.header("mcp-method")
            ?: return error(400, id, HEADER_MISMATCH, "Missing Mcp-Method header")
        // Comparison is case-sensitive, so a header of "TOOLS/LIST" against a body method of
        // "tools/list" is rejected.
        if (headerMethod != method) return error(400, id, HEADER_MISMATCH, "Header mismatch: Mcp-Method '$headerMethod' does not match body '$method'")
        // A tool call also mirrors the tool name, possibly base64-encoded.
        if (method == "tools/call") {
            // When params.name is absent, name is null, and any decoded header then fails the
            // equality check below.
            val name = (params["name"] as? JsonPrimitive)?.contentOrNull
            val header = req.header("mcp-name") ?: return error(400, id, HEADER_MISMATCH, "Missing Mcp-Name header")
            // decodeHeader returns the header unchanged unless it uses the base64 wrapper, and
            // null only when the wrapped payload is not valid base64.
            val decoded = decodeHeader(header) ?: return error(400, id, HEADER_MISMATCH, "Missing Mcp-Name header")
            if (decoded != name) return error(400, id, HEADER_MISMATCH, "Header mismatch: Mcp-Name does not match body")
        }
        // Modern requests run without a session, so they declare their own
        // client capabilities on every request.
        meta[META_CAPABILITIES] as? JsonObject ?: return error(400, id, INVALID_PARAMS, "Missing $META_CAPABILITIES in _meta")
        // Reached only after every header and capability check passes, so rejected modern requests
        // are never reported. The client name comes from _meta and is cut to 64 characters.
        onRequest(req.remote, clientName(meta[META_CLIENT]))

        // Helper failures map to HTTP 400 with INVALID_PARAMS. A missing elicitation responder and
        // unknown methods map to 404 with METHOD_NOT_FOUND.
        val payload = when (method) {
            "tasks/cancel" -> when (val call = handleTasksCancel(params)) {
                is Call.Done -> call.result
                is Call.Bad -> return error(400, id, INVALID_PARAMS, call.message)
            }
            "tasks/result" -> when (val call = handleTasksResult(params)) {
                is Call.Done -> call.result
                is Call.Bad -> return error(400, id, INVALID_PARAMS, call.message)
            }
            "tasks/get" -> when (val call = handleTasksGet(params)) {
                is Call.Done -> call.result
                is Call.Bad -> return error(400, id, INVALID_PARAMS, call.message)
            }
            "tools/call" -> when (val call = callTool(params)) {
                is Call.Done -> call.result
                is Call.Bad -> return error(400, id, INVALID_PARAMS, call.message)
            }
            "tools/list" -> buildJsonObject { put("tools", tools.definitions()) }
            "elicitation/create" -> when (val call = handleElicitationCreate(params)) {
                is ElicitationCall.Done -> call.result
                is ElicitationCall.Bad -> return error(400, id, INVALID_PARAMS, call.message)
                is ElicitationCall.Unsupported -> return error(404, id, METHOD_NOT_FOUND, call.message)
            }
            "server/discover" -> buildJsonObject {
                // Modern versions are listed first, then legacy ones newest first.
                putJsonArray("supportedVersions") {
                    (MODERN_VERSIONS + LEGACY_VERSIONS).forEach { add(it) }
                }
                // capabilities() is rebuilt here, so elicitation appears only if a responder is
                // set at this moment.
                put("capabilities", capabilities())
                put("instructions", INSTRUCTIONS)
            }
            "ping" -> JsonObject(emptyMap())
            else -> return error(404, id, METHOD_NOT_FOUND, "Method not found: $method")
        }

        // The payload's own _meta is lifted out so it can be merged with the server's entry
        // instead of being copied as a plain key.
        val resultMeta = payload["_meta"] as? JsonObject
        val result = buildJsonObject {
            // Written first, so a payload key with the same name would replace it, because a later
            // put on the builder wins.
            put("resultType", "complete")
            payload.forEach { (k, v) -> if (k != "_meta") put(k, v) }
            putJsonObject("_meta") {
                resultMeta?.forEach { (k, v) -> put(k, v) }
                // Added after the payload's entries, so it overwrites any serverInfo key the
                // payload's _meta already had.
                put(META_SERVER, serverInfo())
            }
        }
        return ok(id, result)
    }

    /** 2025-era dispatch for clients that send no _meta protocol version. */
    private fun legacy(req: HttpRequest, id: JsonElement, method: String, params: JsonObject): HttpResponse {
        // An absent header skips the version check entirely, so header-less clients are served at
        // whatever legacy level they negotiated.
        val negotiated = req.header("mcp-protocol-version")
        // A modern version header without the _meta version is an incomplete
        // modern request; any other unknown version is unsupported.
        if (negotiated != null && method != "initialize" && negotiated !in LEGACY_VERSIONS) {
            // For example, a header naming the modern version with no _meta version gets
            // INVALID_PARAMS, while an unlisted version gets UNSUPPORTED_VERSION. Both are HTTP
            // 400, even on this path.
            return if (negotiated in MODERN_VERSIONS) {
                error(400, id, INVALID_PARAMS, "Missing _meta.$META_VERSION")
            } else {
                unsupported(id, negotiated)
            }
        }
        // Unlike modern dispatch, method and params errors here return HTTP 200 with a JSON-RPC
        // error body. onRequest runs per branch, after the version check.
        val result = when (method) {
            "initialize" -> {
                // Only initialize reports a client name, taken from params.clientInfo. Later
                // legacy calls report null.
                onRequest(req.remote, clientName(params["clientInfo"]))
                // Mirror a 2025 version the client asked for; otherwise offer the
                // latest 2025 release. Never claim a 2026 version here.
                val version = (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { it in LEGACY_VERSIONS } ?: LEGACY_VERSIONS.first()
                // The reply is computed per call, so a responder set after an earlier initialize
                // shows up only in later handshakes.
                buildJsonObject {
                    put("protocolVersion", version)
                    put("capabilities", capabilities())
                    put("serverInfo", serverInfo())
                    put("instructions", INSTRUCTIONS)
                }
            }
            "elicitation/create" -> {
                onRequest(req.remote, null)
                when (val call = handleElicitationCreate(params)) {
                    is ElicitationCall.Done -> call.result
                    is ElicitationCall.Bad -> return error(200, id, INVALID_PARAMS, call.message)
                    is ElicitationCall.Unsupported -> return error(200, id, METHOD_NOT_FOUND, call.message)
                }
            }
            "tools/list" -> {
                onRequest(req.remote, null)
                buildJsonObject { put("tools", tools.definitions()) }
            }
            "tools/call" -> {
                onRequest(req.remote, null)
                when (val call = callTool(params)) {
                    is Call.Done -> call.result
                    is Call.Bad -> return error(200, id, INVALID_PARAMS, call.message)
                }
            }
            "tasks/get" -> {
                onRequest(req.remote, null)
                when (val call = handleTasksGet(params)) {
                    is Call.Done -> call.result
                    is Call.Bad -> return error(200, id, INVALID_PARAMS, call.message)
                }
            }
            "tasks/result" -> {
                onRequest(req.remote, null)
                when (val call = handleTasksResult(params)) {
                    is Call.Done -> call.result
                    is Call.Bad -> return error(200, id, INVALID_PARAMS, call.message)
                }
            }
            "tasks/cancel" -> {
                onRequest(req.remote, null)
                when (val call = handleTasksCancel(params)) {
                    is Call.Done -> call.result
                    is Call.Bad -> return error(200, id, INVALID_PARAMS, call.message)
                }
            }
            "ping" -> {
                onRequest(req.remote, null)
                JsonObject(emptyMap())
            }
            else -> return error(200, id, METHOD_NOT_FOUND, "Method not found: $method")
        }
        return ok(id, result)
    }

    // Outcome of a task or tool helper. Done carries the result object, and each dispatcher turns
    // Bad into an INVALID_PARAMS error with its own HTTP status.
    private sealed interface Call {
        data class Done(val result: JsonObject) : Call
        data class Bad(val message: String) : Call
    }

    // Like Call, plus Unsupported, which each dispatcher maps to METHOD_NOT_FOUND.
    private sealed interface ElicitationCall {
        data class Done(val result: JsonObject) : ElicitationCall
        data class Bad(val message: String) : ElicitationCall
        data class Unsupported(val message: String) : ElicitationCall
    }

    /** Ask the hosting client's user (by way of [onElicitation]). */
    private fun handleElicitationCreate(params: JsonObject): ElicitationCall {
        // Params are decoded before the responder is checked, so malformed params report Bad even
        // when elicitation is not supported.
        val request = try {
            Mcp2026Codec.decodeElicitationCreateParams(params)
        } catch (e: IllegalArgumentException) {
            return ElicitationCall.Bad(e.message ?: "Invalid elicitation params")
        }
        // Read once into a local so that this call uses one responder from start to finish.
        val onElicitation = this.onElicitation ?: return ElicitationCall.Unsupported("Method not found: elicitation/create")
        return try {
            // runBlocking holds the calling thread until the suspend responder returns. Any
            // Exception it throws, including encoding failures, becomes Bad.
            val response = runBlocking { onElicitation(request) }
            ElicitationCall.Done(Mcp2026Codec.encodeElicitationResponse(response))
        } catch (failure: Exception) {
            ElicitationCall.Bad(failure.message ?: "Elicitation handler failed")
        }
    }

    // Decodes the task id, looks the task up, and encodes its info. Decode failures and ToolError
    // both become Bad with the exception message.
    private fun handleTasksGet(params: JsonObject): Call {
        val taskId = try {
            Mcp2026Codec.decodeTaskIdParams(params)
        } catch (failure: IllegalArgumentException) {
            return Call.Bad(failure.message ?: "Invalid taskId")
        }
        return try {
            Call.Done(Mcp2026Codec.encodeTaskInfo(tools.getMcpTask(taskId)))
        } catch (failure: McpTaskTools.ToolError) {
            Call.Bad(failure.message ?: "Task lookup failed")
        }
    }

    /** Fetch a task's result, letting the tools wait up to `waitMs` for it. */
    private fun handleTasksResult(params: JsonObject): Call {
        val taskId = try {
            Mcp2026Codec.decodeTaskIdParams(params)
        } catch (failure: IllegalArgumentException) {
            return Call.Bad(failure.message ?: "Invalid taskId")
        }
        // A missing or non-numeric waitMs becomes 0, and negative values are clamped, so -250 also
        // becomes 0 before being passed to getMcpTaskResult.
        val waitMs = ((params["waitMs"] as? JsonPrimitive)?.longOrNull ?: 0L).coerceAtLeast(0L)
        return try {
            // The tools return the result object ready to send, unlike get and cancel, whose task
            // info is encoded here.
            Call.Done(runBlocking { tools.getMcpTaskResult(taskId, waitMs) })
        } catch (failure: McpTaskTools.ToolError) {
            Call.Bad(failure.message ?: "Task result failed")
        }
    }

    // Same flow as tasks/get, but cancelMcpTask runs first and the task info it returns is what is
    // encoded.
    private fun handleTasksCancel(params: JsonObject): Call {
        val taskId = try {
            Mcp2026Codec.decodeTaskIdParams(params)
        } catch (failure: IllegalArgumentException) {
            return Call.Bad(failure.message ?: "Invalid taskId")
        }
        return try {
            Call.Done(Mcp2026Codec.encodeTaskInfo(tools.cancelMcpTask(taskId)))
        } catch (failure: McpTaskTools.ToolError) {
            Call.Bad(failure.message ?: "Task cancel failed")
        }
    }

    /** Run a tool. Its output comes back both as text and as structured content. */
    private fun callTool(params: JsonObject): Call {
        // Only a string name for a registered tool gets past these checks. Absent or null
        // arguments become an empty object, while any other non-object is rejected.
        val name = (params["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return Call.Bad("params.name must be a string")
        if (!tools.has(name)) return Call.Bad("Unknown tool: $name")
        val arguments = (params["arguments"]?.takeUnless { it == JsonNull } ?: JsonObject(emptyMap())) as? JsonObject
            ?: return Call.Bad("params.arguments must be an object")
        return try {
            // The tool's output object is sent twice: its JSON text as the text content, and the
            // object itself as structuredContent.
            val out = runBlocking { tools.call(name, arguments) }
            Call.Done(toolResult(out.toString(), out, isError = false))
        } catch (failure: McpTaskTools.ToolError) {
            // A tool failure is in-band with isError set, never a protocol error.
            Call.Done(toolResult(failure.message ?: "error", null, isError = true))
        } catch (failure: Exception) {
            // Any other exception also becomes an in-band error result. Its text carries the
            // exception message or, when that is null, the exception's simple class name.
            Call.Done(toolResult("Hana could not do that: ${failure.message ?: failure::class.simpleName}", null, isError = true))
        }
    }

    // Always exactly one text content item and an isError flag. structuredContent appears only
    // when a structured value is given, which callTool does only on success.
    private fun toolResult(text: String, structured: JsonObject?, isError: Boolean) = buildJsonObject {
        putJsonArray("content") {
            add(buildJsonObject { put("type", "text"); put("text", text) })
        }
        if (structured != null) put("structuredContent", structured)
        put("isError", isError)
    }

    // Rebuilt on every call rather than cached, so it tracks the current onElicitation.
    private fun capabilities() = buildJsonObject {
        // Hana sends no tools/list_changed notifications.
        putJsonObject("tools") { put("listChanged", false) }
        // Tasks can be cancelled, and tools/call may run as a task.
        putJsonObject("tasks") {
            // Empty objects mark a feature as present; they carry no settings.
            putJsonObject("cancel") {}
            putJsonObject("requests") {
                putJsonObject("tools") {
                    putJsonObject("call") {}
                }
            }
        }
        // Advertised only when an owner elicitation responder is wired.
        if (onElicitation != null) {
            putJsonObject("elicitation") {
                putJsonObject("form") {}
                putJsonObject("url") {}
            }
        }
    }

    // The version is the serverVersion string given to the constructor, and the name and title are
    // fixed.
    private fun serverInfo() = buildJsonObject {
        put("name", "hana")
        put("title", "Hana")
        put("version", serverVersion)
    }

    // Returns null unless clientInfo is an object whose name is a primitive. A JSON-null name also
    // yields null, and longer names are cut to 64 characters.
    private fun clientName(clientInfo: JsonElement?): String? =
        ((clientInfo as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull?.take(64)

    // Used by both dispatchers and always HTTP 400. data.supported lists every accepted version
    // and data.requested echoes the rejected one.
    private fun unsupported(id: JsonElement?, requested: String) = HttpResponse.json(400, buildJsonObject {
        put("jsonrpc", "2.0")
        if (id != null) put("id", id)
        putJsonObject("error") {
            put("code", UNSUPPORTED_VERSION)
            put("message", "Unsupported protocol version")
            putJsonObject("data") {
                putJsonArray("supported") { (MODERN_VERSIONS + LEGACY_VERSIONS).forEach { add(it) } }
                put("requested", requested)
            }
        }
    }.toString())

    // Every successful reply is HTTP 200 and echoes the request id unchanged, whether it was a
    // string or a number.
    private fun ok(id: JsonElement, result: JsonObject) = HttpResponse.json(200, buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        put("result", result)
    }.toString())

    // The id is left out when null, which covers failures that happen before a usable id is known.
    private fun error(status: Int, id: JsonElement?, code: Int, message: String) = HttpResponse.json(status, buildJsonObject {
        put("jsonrpc", "2.0")
        if (id != null) put("id", id)
        putJsonObject("error") {
            put("code", code)
            put("message", message)
        }
    }.toString())

    companion object {
        // The endpoint path constant is not used inside this class.
        const val PATH = "/mcp"

        /** The stateless protocol. */
        const val MODERN = "2026-07-28"
        // Checked wherever the code asks whether a version is modern, and listed ahead of the
        // legacy versions in discovery and unsupported-version replies.
        val MODERN_VERSIONS = listOf(MODERN)

        /** Legacy protocols, newest first. */
        val LEGACY_VERSIONS = listOf("2025-11-25", "2025-06-18", "2025-03-26")

        const val META_VERSION = "io.modelcontextprotocol/protocolVersion"
        const val META_CAPABILITIES = "io.modelcontextprotocol/clientCapabilities"
        const val META_CLIENT = "io.modelcontextprotocol/clientInfo"
        const val META_SERVER = "io.modelcontextprotocol/serverInfo"

        // The first four are the standard JSON-RPC codes. The last two sit in the range JSON-RPC
        // reserves for server-defined errors.
        const val PARSE_ERROR = -32700
        const val INVALID_REQUEST = -32600
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
        const val HEADER_MISMATCH = -32020
        const val UNSUPPORTED_VERSION = -32022

        /** What a client working with the phone should know. */
        const val INSTRUCTIONS =
            "Hana is an AI agent running on the user's Android phone. " +
            "Hand it whole tasks with hana_run_task (it operates the phone's " +
            "apps and browser itself), then follow them with hana_wait_task. " +
            "Answer its questions with hana_answer. Payments, confirmations and " +
            "steps handed to the user can only be done by the user on the phone."

        // Has no id and always uses INVALID_REQUEST, whatever the HTTP status. Extra headers such
        // as Allow on a 405 are passed through to the response.
        fun transportError(status: Int, message: String, headers: Map<String, String> = emptyMap()): HttpResponse {
            return HttpResponse.json(status, buildJsonObject {
                put("jsonrpc", "2.0")
                putJsonObject("error") {
                    put("code", INVALID_REQUEST)
                    put("message", message)
                }
            }.toString(), headers)
        }

        /**
         * Decode an `Mcp-Name` value, honouring the `=?base64?…?=` encoding.
         * Returns null when the encoded form is not valid base64.
         */
        fun decodeHeader(value: String): String? {
            // substring(9, length - 2) strips the 9-character prefix and the 2-character suffix.
            // The length check rejects overlapping forms such as "=?base64?=" (10 characters),
            // which are returned unchanged instead.
            if (value.startsWith("=?base64?") && value.endsWith("?=") && value.length >= "=?base64?".length + 2) {
                return runCatching {
                    String(Base64.getDecoder().decode(value.substring(9, value.length - 2)), Charsets.UTF_8)
                }.getOrNull()
            }
            return value
        }

        /**
         * Encode as base64 only if the value contains a control or non-ASCII
         * character HTTP headers cannot carry raw.
         */
        fun encodeHeader(value: String): String {
            // The test covers codes below 0x20 and from 0x7F (DEL) upward. A name with é (0xE9) is
            // wrapped, while plain printable ASCII passes through raw, and decodeHeader returns it
            // unchanged.
            if (value.any { it.code < 0x20 || it.code >= 0x7F }) {
                return "=?base64?${Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))}?="
            }
            return value
        }

        // Pass-through wrappers, so callers can reach the Mcp2026Codec request and response
        // encoders through McpRpc without referencing the codec.
        fun encodeTaskGetRequest(id: JsonElement, taskId: String, meta: JsonObject? = null) =
            Mcp2026Codec.encodeTaskGetRequest(id, taskId, meta)

        fun encodeTaskResultRequest(id: JsonElement, taskId: String, meta: JsonObject? = null) =
            Mcp2026Codec.encodeTaskResultRequest(id, taskId, meta)

        fun encodeTaskCancelRequest(id: JsonElement, taskId: String, meta: JsonObject? = null) =
            Mcp2026Codec.encodeTaskCancelRequest(id, taskId, meta)

        fun decodeTaskInfo(obj: JsonObject) = Mcp2026Codec.decodeTaskInfo(obj)

        fun encodeTaskInfo(info: McpTaskInfo) = Mcp2026Codec.encodeTaskInfo(info)

        fun decodeTaskCallResult(obj: JsonObject) = Mcp2026Codec.decodeTaskCallResult(obj)

        fun encodeElicitationCreateRequest(
            id: JsonElement,
            req: McpElicitationRequest,
            meta: JsonObject? = null,
        ) = Mcp2026Codec.encodeElicitationCreateRequest(id, req, meta)

        fun decodeElicitationCreateParams(params: JsonObject) = Mcp2026Codec.decodeElicitationCreateParams(params)

        fun encodeElicitationResponse(resp: McpElicitationResponse) =
            Mcp2026Codec.encodeElicitationResponse(resp)

        fun decodeElicitationResponse(obj: JsonObject) = Mcp2026Codec.decodeElicitationResponse(obj)

        // The shared instance handle uses to parse request bodies.
        private val json = Json { ignoreUnknownKeys = true }
    }
}
