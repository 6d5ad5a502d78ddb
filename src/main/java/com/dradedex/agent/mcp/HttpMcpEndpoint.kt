/*
 * Implements an MCP client over Streamable HTTP. It first negotiates a session, either by
 * stateless discovery or by the legacy initialize handshake. It then sends each JSON-RPC request
 * as a POST and reads either a plain JSON body or an event stream to find the reply whose id
 * matches. Requests flow rpcCall → ensureSession → sendRpcRawWithHeaders → buildPostRequest →
 * executeStreamableRequest, and a 401 or 403 triggers exactly one retry with a force-refreshed
 * token. The config, negotiated session, tool cache and last event id are shared mutable state
 * held in atomic or volatile fields, and a mutex keeps concurrent connects from negotiating twice.
 * Server requests seen on a stream are handled in background jobs that post their own replies and
 * are joined before the originating call returns.
 */
package com.dradedex.agent.mcp

import com.dradedex.agent.core.cap.mcp.McpAnnotations
import com.dradedex.agent.core.cap.mcp.McpEndpoint
import com.dradedex.agent.core.cap.mcp.McpResult
import com.dradedex.agent.core.cap.mcp.McpToolDescriptor
import com.dradedex.agent.core.mcp.Mcp2026Codec
import com.dradedex.agent.core.mcp.McpElicitationAction
import com.dradedex.agent.core.mcp.McpElicitationRequest
import com.dradedex.agent.core.mcp.McpElicitationResponse
import com.dradedex.agent.core.mcp.McpRpc
import com.dradedex.agent.core.mcp.McpTaskInfo
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Streamable HTTP MCP client supporting legacy initialize-based sessions and draft **2026-07-28**
 * stateless discovery (`server/discover`, per-request `_meta`).
 *
 * Streamable responses may arrive as `text/event-stream`; events are demultiplexed by JSON-RPC id.
 */
class HttpMcpEndpoint(
    initialConfig: McpHttpServerConfig,
    private val http: OkHttpClient = defaultHttpClient(initialConfig.requestTimeoutMs),
    customTokenProvider: McpTokenProvider? = null,
    /** Invoked for `elicitation/create` server requests (optional). */
    private val elicitationHandler: (suspend (McpElicitationRequest) -> McpElicitationResponse)? = null,
    /** Receives server notifications (optional). */
    internal val onNotification: ((method: String, params: JsonObject) -> Unit)? = null,
) : McpEndpoint {

    /**
     * Holds the live config. connect compares this reference by identity to decide whether a
     * session it just negotiated still belongs to the current config.
     */
    private val configRef = AtomicReference(initialConfig)
    /**
     * Supplies JSON-RPC ids starting at 1. Each request takes a distinct number, and
     * executeStreamableRequest uses it to pick the matching reply out of a stream.
     */
    private val idSeq = AtomicLong(1L)
    /**
     * Serializes connect. Concurrent callers without a session wait for one negotiation and then
     * reuse its result instead of each running discovery.
     */
    private val sessionLock = Mutex()
    /**
     * The lambda reads the oauth settings of whatever config is current at call time. This manager
     * is kept even when a custom provider is supplied, because the unauthorized paths still feed
     * it the WWW-Authenticate hint and updateConfig still invalidates it.
     */
    private val internalOAuth: OAuth2TokenManager = OAuth2TokenManager(http, { configRef.get().oauth })
    /**
     * Every token fetch goes through this provider. The first attempt calls getAccessToken(false),
     * and the retry after a 401/403 calls getAccessToken(true).
     */
    private val tokenProvider: McpTokenProvider = customTokenProvider ?: internalOAuth

    /**
     * Null until connect stores a result. It is cleared by updateConfig and close, so the next
     * ensureSession negotiates again.
     */
    @Volatile
    private var negotiatedSession: McpNegotiatedSession? = null

    /**
     * Snapshot from the last fully paged tools/list. tools() returns it without any network call
     * while it is non-null.
     */
    @Volatile
    private var cachedTools: List<McpToolDescriptor>? = null

    /**
     * Overwritten by every `id:` line read from any event stream, on OkHttp callback threads. It
     * is sent back as Last-Event-ID when the GET stream is opened.
     */
    @Volatile
    internal var lastEventId: String? = null

    val currentConfig: McpHttpServerConfig get() = configRef.get()

    val activeSession: McpNegotiatedSession? get() = negotiatedSession

    /** Replaces the configuration and resets the session, tool cache and OAuth state. */
    fun updateConfig(newConfig: McpHttpServerConfig) {
        // The config is swapped first, so a later connect negotiates against the new endpoint. A
        // connect already running finishes with the config it read, and its session is not kept.
        synchronized(configRef) { configRef.set(newConfig); negotiatedSession = null }
        // The tool list and event id belong to the previous server, so both are dropped and a
        // later tools() call fetches again.
        cachedTools = null
        lastEventId = null
        // Only the internal manager is reset here. A custom token provider passed to the
        // constructor keeps its own state.
        internalOAuth.invalidate()
    }

    override val serverId: String get() = configRef.get().serverId

    /** Ensures a negotiated session; runs discovery or legacy initialize when needed. */
    suspend fun connect(): McpNegotiatedSession = sessionLock.withLock {
        // Checked again under the lock. A caller that waited while another negotiated returns that
        // session instead of negotiating a second time.
        negotiatedSession?.let { return@withLock it }
        // The config is read once, so negotiation and the identity check before caching use the
        // same snapshot.
        val cfg = configRef.get()
        val negotiated = when (cfg.protocolMode) {
            McpProtocolMode.MODERN_2026 -> discoverModern2026(cfg)
            McpProtocolMode.LEGACY_2025 -> initializeLegacy2025(cfg)
            // Tries discovery first. Only an McpHttpException, such as a non-2xx status or the 400
            // raised for an unsupported version, falls back to legacy initialize. IOExceptions and
            // other failures propagate.
            McpProtocolMode.AUTO -> try {
                discoverModern2026(cfg)
            } catch (e: CancellationException) {
                // Rethrown first, so a cancelled connect never starts the legacy fallback.
                throw e
            } catch (e: McpHttpException) {
                // Credential rejection is not treated as a protocol mismatch. Falling back would
                // only reach the same rejected token, so the exception propagates.
                if (e.httpStatus == 401 || e.httpStatus == 403) throw e
                initializeLegacy2025(cfg)
            }
        }
        // The session is cached only if updateConfig did not replace the config meanwhile.
        // Otherwise this caller still receives it, but later calls negotiate again.
        synchronized(configRef) { if (configRef.get() === cfg) negotiatedSession = negotiated }
        negotiated
    }

    /**
     * Fetches every page of tools/list, following nextCursor, then replaces the cache with an
     * immutable snapshot. If any page throws, the previous cache stays as it was.
     */
    suspend fun refreshTools(): List<McpToolDescriptor> {
        ensureSession()
        val out = mutableListOf<McpToolDescriptor>()
        var cursor: String? = null
        do {
            // The first page sends empty params, and later pages send {"cursor": …}.
            val params = buildJsonObject { cursor?.let { put("cursor", it) } }
            val result = rpcCall("tools/list", params)
            // A missing or non-array tools field counts as an empty page. Non-object entries and
            // entries without a usable name are skipped.
            val tools = result["tools"] as? JsonArray ?: JsonArray(emptyList())
            for (el in tools) {
                val obj = el as? JsonObject ?: continue
                parseToolDescriptor(obj)?.let(out::add)
            }
            // Only a non-blank string continues paging. For example, nextCursor "" or 42 ends the
            // loop.
            cursor = (result["nextCursor"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf { it.isNotBlank() }
        } while (cursor != null)
        val snapshot = out.toList()
        cachedTools = snapshot
        return snapshot
    }

    // --- McpEndpoint -----------------------------------------------------------------

    override fun tools(): List<McpToolDescriptor> =
        cachedTools ?: runBlocking(Dispatchers.IO) { refreshTools() }

    /**
     * The tool name is also passed through so buildPostRequest can set the modern Mcp-Name header.
     * A result carrying a decodable task object is polled to completion. A task object that fails
     * to decode is ignored, and the body is parsed as an immediate result.
     */
    override suspend fun call(name: String, arguments: JsonObject): McpResult {
        ensureSession()
        val params = buildJsonObject {
            put("name", name)
            put("arguments", arguments)
        }
        val raw = rpcCall("tools/call", params, toolName = name)
        val task = (raw["task"] as? JsonObject)?.let { runCatching { Mcp2026Codec.decodeTaskInfo(it) }.getOrNull() }
        return if (task == null) {
            parseToolCallResult(raw)
        } else {
            awaitTaskResult(task)
        }
    }

    // --- Tasks (draft) ---------------------------------------------------------------

    suspend fun getTask(taskId: String): McpTaskInfo {
        ensureSession()
        // This is the polling step used by awaitTaskResult. The result body is decoded directly as
        // task info.
        val result = rpcCall("tasks/get", buildJsonObject { put("taskId", taskId) })
        return Mcp2026Codec.decodeTaskInfo(result)
    }

    suspend fun getTaskResult(taskId: String): McpResult {
        ensureSession()
        // Called once the task is terminal. It is parsed like a direct tools/call result,
        // including _meta.costUnits.
        val result = rpcCall("tasks/result", buildJsonObject { put("taskId", taskId) })
        return parseToolCallResult(result)
    }

    suspend fun cancelTask(taskId: String): McpTaskInfo {
        ensureSession()
        // Returns the server's updated task info. awaitTaskResult does not call this when it times
        // out.
        val result = rpcCall("tasks/cancel", buildJsonObject { put("taskId", taskId) })
        return Mcp2026Codec.decodeTaskInfo(result)
    }

    suspend fun ping() {
        ensureSession()
        // The result content is ignored, but HTTP and JSON-RPC errors still throw from
        // sendRpcRawWithHeaders.
        rpcCall("ping", buildJsonObject { /* empty */ })
    }

    /**
     * Opens the GET event stream for server-initiated messages; retries once with a refreshed
     * token when the server rejects the first attempt.
     */
    suspend fun listenSseStream() {
        val cfg = configRef.get()
        val session = ensureSession()
        val token = tokenProvider.getAccessToken(false)
        val request = buildGetSseRequest(cfg, session, token)
        // targetId null means no reply is ever matched. Reading continues until the server ends
        // the stream, dispatching server requests and notifications along the way, so this call
        // suspends for the life of the stream.
        val outcome = executeStreamableRequest(request, targetId = null, cfg, session)
        // One retry with a force-refreshed token. The retry's outcome, including a second
        // rejection or any non-2xx status, is not inspected.
        if (outcome.unauthorized) {
            internalOAuth.updateResourceMetadataHint(outcome.wwwAuthenticate)
            val retry = tokenProvider.getAccessToken(true)
            val retryReq = buildGetSseRequest(cfg, session, retry)
            executeStreamableRequest(retryReq, null, cfg, session)
        }
    }

    /**
     * Session and tool cache are cleared before any network work, so later calls renegotiate even
     * if the DELETE fails.
     */
    suspend fun close() {
        val cfg = configRef.get()
        val sessionId = negotiatedSession?.sessionId
        negotiatedSession = null
        cachedTools = null
        // Sessions without an id, which is always the case after modern discovery, send no DELETE.
        if (sessionId.isNullOrBlank()) return
        // A token failure is tolerated, and the DELETE is then sent without an Authorization
        // header.
        val token = runCatching { tokenProvider.getAccessToken(false) }.getOrNull()
        val req = Request.Builder()
            .url(cfg.endpointUrl)
            .apply {
                token?.let { header("Authorization", "Bearer $it") }
                header("Mcp-Session-Id", sessionId)
                cfg.headers.forEach { (k, v) -> header(k, v) }
            }
            .delete()
            .build()
        // Any exception from the DELETE is caught and discarded, so network failures never escape
        // close.
        runCatching {
            http.executeSimple(req)
        }
    }

    /**
     * The deadline is fixed from taskPollTimeoutMs at entry. The terminal check comes before the
     * deadline check, so a task that finishes exactly at the deadline still yields its result. A
     * timeout returns an error result instead of throwing.
     */
    private suspend fun awaitTaskResult(initial: McpTaskInfo): McpResult {
        val cfg = configRef.get()
        val deadline = System.currentTimeMillis() + cfg.taskPollTimeoutMs
        var task = initial
        while (true) {
            if (task.status.isTerminal) {
                return getTaskResult(task.taskId)
            }
            if (System.currentTimeMillis() >= deadline) {
                return McpResult(
                    text = "MCP task ${task.taskId} timed out (status=${task.status.wire})",
                    isError = true,
                )
            }
            // The server's pollIntervalMs takes precedence over the config value and is clamped to
            // 20–5000 ms. For example, a suggested 1 ms becomes 20 and a configured 10000 becomes
            // 5000. The last wait can overrun the deadline by one interval plus a getTask round
            // trip.
            val poll = task.pollIntervalMs ?: cfg.taskPollIntervalMs
            delay(poll.coerceIn(20L, 5_000L))
            task = getTask(task.taskId)
        }
    }

    // --- Session establishment -------------------------------------------------------

    private suspend fun ensureSession(): McpNegotiatedSession = negotiatedSession ?: connect()

    /**
     * The placeholder only supplies the modern protocol version and a null session id for the
     * request's _meta and headers. forceModern=true adds both.
     */
    private suspend fun discoverModern2026(cfg: McpHttpServerConfig): McpNegotiatedSession {
        val placeholder = McpNegotiatedSession(
            protocolVersion = "2026-07-28",
            isModern2026 = true,
            sessionId = null,
            serverCapabilities = JsonObject(emptyMap()),
        )
        val result = sendRpcRaw(cfg, placeholder, "server/discover", JsonObject(emptyMap()), forceModern = true)
        // Non-primitive entries are dropped.
        val supported = (result["supportedVersions"] as? JsonArray)?.mapNotNull {
            (it as? JsonPrimitive)?.contentOrNull
        }.orEmpty()
        // An absent or empty list is accepted. Only a non-empty list lacking the modern version is
        // rejected, and its 400 status lets AUTO mode fall back to legacy.
        if (supported.isNotEmpty() && "2026-07-28" !in supported) {
            throw McpHttpException(
                400,
                "Server does not support MCP 2026-07-28",
            )
        }
        val instructions = (result["instructions"] as? JsonPrimitive)?.contentOrNull
        // The session id stays null in modern mode, so buildPostRequest never sends Mcp-Session-Id
        // for it.
        return McpNegotiatedSession(
            protocolVersion = "2026-07-28",
            isModern2026 = true,
            sessionId = null,
            serverCapabilities = (result["capabilities"] as? JsonObject) ?: JsonObject(emptyMap()),
            instructions = instructions,
        )
    }

    /**
     * Offers the first entry of McpRpc.LEGACY_VERSIONS. The elicitation capability is advertised
     * only when a handler exists; without one, dispatchServerRequest answers elicitation with
     * DECLINE.
     */
    private suspend fun initializeLegacy2025(cfg: McpHttpServerConfig): McpNegotiatedSession {
        val params = buildJsonObject {
            put("protocolVersion", McpRpc.LEGACY_VERSIONS.first())
            put("capabilities", buildJsonObject {
                if (elicitationHandler != null) {
                    put("elicitation", buildJsonObject {
                        put("form", buildJsonObject {})
                        put("url", buildJsonObject {})
                    })
                }
            })
            put("clientInfo", buildJsonObject {
                put("name", cfg.clientName)
                put("version", cfg.clientVersion)
            })
        }
        // The placeholder has no session id and is not modern, so the initialize POST carries
        // MCP-Protocol-Version with the offered version and no Mcp-Session-Id.
        val placeholder = McpNegotiatedSession(
            protocolVersion = McpRpc.LEGACY_VERSIONS.first(),
            isModern2026 = false,
            sessionId = null,
            serverCapabilities = JsonObject(emptyMap()),
        )
        // The headers variant is needed because the server returns the session id in the
        // Mcp-Session-Id response header, not in the result body.
        val (result, sessionFromHeader) = sendRpcRawWithHeaders(
            cfg = cfg,
            session = placeholder,
            method = "initialize",
            params = params,
            forceModern = false,
        )
        // The server's chosen version wins. If the server omits it, the offered version is
        // assumed.
        val negotiatedVersion = (result["protocolVersion"] as? JsonPrimitive)?.contentOrNull
            ?: McpRpc.LEGACY_VERSIONS.first()
        val instructions = (result["instructions"] as? JsonPrimitive)?.contentOrNull
        val session = McpNegotiatedSession(
            protocolVersion = negotiatedVersion,
            isModern2026 = false,
            sessionId = sessionFromHeader,
            serverCapabilities = (result["capabilities"] as? JsonObject) ?: JsonObject(emptyMap()),
            instructions = instructions,
        )
        // This is sent with the new session id before connect caches the session. Other callers
        // are still blocked on the mutex, so no request on this session can precede it.
        sendNotification(cfg, session, "notifications/initialized", JsonObject(emptyMap()))
        return session
    }

    // --- JSON-RPC / Streamable HTTP --------------------------------------------------

    private suspend fun rpcCall(
        method: String,
        params: JsonObject,
        toolName: String? = null,
    ): JsonObject {
        val cfg = configRef.get()
        val session = ensureSession()
        // Modern sessions get _meta and the method headers on every request, while legacy sessions
        // send params unchanged.
        return sendRpcRaw(cfg, session, method, params, forceModern = session.isModern2026, toolName = toolName)
    }

    private suspend fun sendRpcRaw(
        cfg: McpHttpServerConfig,
        session: McpNegotiatedSession,
        method: String,
        params: JsonObject,
        forceModern: Boolean,
        toolName: String? = null,
    ): JsonObject = sendRpcRawWithHeaders(cfg, session, method, params, forceModern, toolName).first

    private suspend fun sendRpcRawWithHeaders(
        cfg: McpHttpServerConfig,
        session: McpNegotiatedSession,
        method: String,
        params: JsonObject,
        forceModern: Boolean,
        toolName: String? = null,
    ): Pair<JsonObject, String?> {
        // One id per logical request. The unauthorized retry reuses the same body and therefore
        // the same id.
        val id = JsonPrimitive(idSeq.getAndIncrement())
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("method", method)
            put(
                "params",
                if (forceModern) {
                    buildJsonObject {
                        // Caller params are copied first. The _meta written next replaces any
                        // _meta key the caller passed.
                        params.forEach { (k, v) -> put(k, v) }
                        putJsonObject("_meta") {
                            put("io.modelcontextprotocol/protocolVersion", session.protocolVersion)
                            putJsonObject("io.modelcontextprotocol/clientInfo") {
                                put("name", cfg.clientName)
                                put("version", cfg.clientVersion)
                            }
                            putJsonObject("io.modelcontextprotocol/clientCapabilities") {
                                // Mirrors the capability block sent by legacy initialize.
                                if (elicitationHandler != null) {
                                    putJsonObject("elicitation") {
                                        putJsonObject("form") {}
                                        putJsonObject("url") {}
                                    }
                                }
                            }
                        }
                    }
                } else {
                    params
                },
            )
        }.toString()
        val token = tokenProvider.getAccessToken(false)
        val req = buildPostRequest(cfg, session, method, body, token, forceModern, toolName)
        // With a non-null targetId, an event stream is read only until the matching reply arrives.
        var outcome = executeStreamableRequest(req, targetId = id, cfg = cfg, session = session)
        // The WWW-Authenticate hint goes to the internal OAuth manager even when a custom provider
        // is in use. Then the unchanged body is resent once with a force-refreshed token.
        if (outcome.unauthorized) {
            internalOAuth.updateResourceMetadataHint(outcome.wwwAuthenticate)
            val retryToken = tokenProvider.getAccessToken(true)
            val retryReq = buildPostRequest(cfg, session, method, body, retryToken, forceModern, toolName)
            outcome = executeStreamableRequest(retryReq, targetId = id, cfg = cfg, session = session)
        }
        // A second rejection is reported as 401 even if the server answered 403, carrying the
        // WWW-Authenticate value.
        if (outcome.unauthorized) {
            throw McpHttpException(401, "MCP server rejected Bearer token (HTTP 401)", wwwAuthenticate = outcome.wwwAuthenticate)
        }
        if (outcome.httpStatus !in 200..299) {
            throw McpHttpException(
                outcome.httpStatus,
                "MCP HTTP ${outcome.httpStatus}: ${outcome.rawBody.take(300)}",
                outcome.rpcErrorCode,
            )
        }
        // A 2xx with no matching reply is an error. Examples are a stream that ended before the
        // reply, or a JSON body whose id differs.
        val response = outcome.matchedResponse
            ?: throw McpHttpException(outcome.httpStatus, "No matching JSON-RPC response for id=$id")
        val error = response["error"] as? JsonObject
        if (error != null) {
            // The code is parsed from the primitive's content, so both 5 and "5" give 5. A
            // non-integer gives null.
            val code = (error["code"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
            val message = (error["message"] as? JsonPrimitive)?.contentOrNull ?: error.toString()
            throw McpHttpException(outcome.httpStatus, "MCP RPC error ($code): $message", code)
        }
        // A result that is null, an array or a scalar is rejected.
        val result = response["result"] as? JsonObject
            ?: throw McpHttpException(outcome.httpStatus, "Missing JSON-RPC result object")
        // The response header's session id wins over the one already held. Only
        // initializeLegacy2025 uses this second value.
        return result to (outcome.sessionId ?: session.sessionId)
    }

    private suspend fun sendNotification(
        cfg: McpHttpServerConfig,
        session: McpNegotiatedSession,
        method: String,
        params: JsonObject,
    ) {
        // No id field, so no reply is expected and none is read. params is left out entirely when
        // empty.
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            put("method", method)
            if (params.isNotEmpty()) put("params", params)
        }.toString()
        val token = tokenProvider.getAccessToken(false)
        // This is only reached from legacy initialize, so only the MCP-Protocol-Version header is
        // added.
        val req = buildPostRequest(cfg, session, method, body, token, forceModern = false, toolName = null)
        http.executeSimple(req)
    }

    private suspend fun sendJsonRpcResponse(
        cfg: McpHttpServerConfig,
        session: McpNegotiatedSession,
        id: JsonElement,
        result: JsonObject? = null,
        error: Pair<Int, String>? = null,
    ) {
        // Exactly one of error or result is written, and error wins if both are given. A null
        // result becomes {}.
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            if (error != null) {
                put("error", buildJsonObject {
                    put("code", error.first)
                    put("message", error.second)
                })
            } else {
                put("result", result ?: JsonObject(emptyMap()))
            }
        }.toString()
        val token = tokenProvider.getAccessToken(false)
        // Posted as its own request, separate from the stream the server request arrived on. The
        // empty method and omitModernMethodHeaders keep Mcp-Method, Mcp-Name and
        // MCP-Protocol-Version off a modern session's reply.
        val req = buildPostRequest(
            cfg,
            session,
            "",
            body,
            token,
            forceModern = false,
            toolName = null,
            omitModernMethodHeaders = true,
        )
        // Failures to deliver the reply are discarded, so a handler job never throws from here.
        runCatching {
            http.executeSimple(req)
        }
    }

    private fun buildPostRequest(
        cfg: McpHttpServerConfig,
        session: McpNegotiatedSession,
        method: String,
        body: String,
        token: String?,
        forceModern: Boolean,
        toolName: String?,
        omitModernMethodHeaders: Boolean = false,
    ): Request {
        val builder = Request.Builder()
            .url(cfg.endpointUrl)
            .header("Accept", "application/json, text/event-stream")
            .header("Content-Type", "application/json")
        // A null or blank token sends no Authorization header.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        session.sessionId?.takeIf { it.isNotBlank() }?.let { builder.header("Mcp-Session-Id", it) }
        // Modern requests carry the protocol version, Mcp-Method when the method is non-empty, and
        // the encoded tool name for tools/call. Legacy sessions get only the version. A modern
        // session with forceModern=false gets none of these.
        if (forceModern && !omitModernMethodHeaders) {
            builder.header("MCP-Protocol-Version", session.protocolVersion)
            if (method.isNotEmpty()) builder.header("Mcp-Method", method)
            if (method == "tools/call" && !toolName.isNullOrBlank()) {
                builder.header("Mcp-Name", McpRpc.encodeHeader(toolName))
            }
        } else if (!session.isModern2026) {
            builder.header("MCP-Protocol-Version", session.protocolVersion)
        }
        // Config headers are applied last, and header() replaces existing values, so a configured
        // header such as Authorization overrides the one set above.
        cfg.headers.forEach { (k, v) -> builder.header(k, v) }
        return builder.post(body.toRequestBody(JSON_MEDIA_TYPE)).build()
    }

    private fun buildGetSseRequest(
        cfg: McpHttpServerConfig,
        session: McpNegotiatedSession,
        token: String?,
    ): Request {
        val builder = Request.Builder()
            .url(cfg.endpointUrl)
            .header("Accept", "text/event-stream")
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        session.sessionId?.takeIf { it.isNotBlank() }?.let { builder.header("Mcp-Session-Id", it) }
        // Sent for both modes, unlike POSTs, where a modern session needs forceModern.
        builder.header("MCP-Protocol-Version", session.protocolVersion)
        // Lets the server resume the stream after the last event id seen on any earlier stream.
        lastEventId?.takeIf { it.isNotBlank() }?.let { builder.header("Last-Event-ID", it) }
        cfg.headers.forEach { (k, v) -> builder.header(k, v) }
        return builder.get().build()
    }

    /**
     * Executes [req]; when the response is `text/event-stream`, demuxes events by JSON-RPC id.
     * Server requests found on the stream are handled in background jobs that are awaited before returning.
     */
    private suspend fun executeStreamableRequest(
        req: Request,
        targetId: JsonElement?,
        cfg: McpHttpServerConfig,
        session: McpNegotiatedSession,
    ): StreamOutcome = withContext(Dispatchers.IO) {
        // Appended from the OkHttp callback thread and read after resumption, so every access is
        // synchronized on the list.
        val jobs = mutableListOf<Job>()
        // A standalone scope: handlers are not children of this coroutine. Cancelling the caller
        // cancels the join below, not the handlers themselves.
        val scope = CoroutineScope(Dispatchers.IO)
        // Bridges OkHttp's async callback. Cancelling the coroutine cancels the HTTP call.
        val rawOutcome = suspendCancellableCoroutine<StreamOutcome> { cont ->
            val call = http.newCall(req)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        cont.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response on every branch, including the early returns.
                        response.use { resp ->
                            val sessionHeader = resp.header("Mcp-Session-Id")?.takeIf { it.isNotBlank() }
                            val wwwAuth = resp.header("WWW-Authenticate")
                            // 401/403 is reported instead of thrown so callers can refresh the
                            // token and retry. The body is not read.
                            if (resp.code == 401 || resp.code == 403) {
                                cont.resume(
                                    StreamOutcome(
                                        httpStatus = resp.code,
                                        unauthorized = true,
                                        wwwAuthenticate = wwwAuth,
                                        sessionId = sessionHeader,
                                    ),
                                )
                                return
                            }
                            // The body text is captured for the caller's error message, and an
                            // unreadable body becomes "".
                            if (resp.code !in 200..299) {
                                cont.resume(
                                    StreamOutcome(
                                        httpStatus = resp.code,
                                        sessionId = sessionHeader,
                                        rawBody = runCatching { resp.body?.string() }.getOrNull().orEmpty(),
                                    ),
                                )
                                return
                            }
                            val contentType = resp.header("Content-Type").orEmpty()
                            val isSse = contentType.contains("text/event-stream", ignoreCase = true)
                            // A plain JSON reply is matched only when its id equals targetId. A
                            // blank or unparseable body yields no match.
                            if (!isSse) {
                                val body = try {
                                    resp.body?.string().orEmpty()
                                } catch (e: IOException) {
                                    cont.resumeWithException(e)
                                    return
                                }
                                val parsed = body.takeIf { it.isNotBlank() }?.let { text ->
                                    runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                                }
                                cont.resume(
                                    StreamOutcome(
                                        httpStatus = resp.code,
                                        sessionId = sessionHeader,
                                        rawBody = body,
                                        matchedResponse = parsed?.takeIf { it["id"] == targetId },
                                    ),
                                )
                                return
                            }
                            // Events are parsed line by line until the target reply is matched or
                            // the stream ends. Once matched, remaining events are left unread and
                            // use closes the stream.
                            val source = resp.body?.source()
                            var matched: JsonObject? = null
                            val data = StringBuilder()
                            try {
                                while (source != null && matched == null) {
                                    val line = source.readUtf8Line() ?: break
                                    when {
                                        // The event id is recorded as soon as its line is read,
                                        // before that event's data is dispatched.
                                        line.startsWith("id:") -> lastEventId = line.removePrefix("id:").trim()
                                        line.startsWith("data:") -> {
                                            // Consecutive data lines of one event are joined with
                                            // newlines. trimStart strips all leading whitespace
                                            // after the prefix, not just one space.
                                            if (data.isNotEmpty()) data.append('\n')
                                            data.append(line.removePrefix("data:").trimStart())
                                        }
                                        // A blank line ends an event. Blank lines with no pending
                                        // data are ignored, and other fields such as event: or
                                        // comment lines fall through unused.
                                        line.isEmpty() && data.isNotEmpty() -> {
                                            // An event whose data is not a JSON object is dropped
                                            // after the buffer is cleared.
                                            val message = runCatching {
                                                json.parseToJsonElement(data.toString()).jsonObject
                                            }.getOrNull()
                                            data.clear()
                                            val method = (message?.get("method") as? JsonPrimitive)?.contentOrNull
                                            val params = message?.get("params") as? JsonObject ?: JsonObject(emptyMap())
                                            val id = message?.get("id")
                                            when {
                                                message == null -> Unit
                                                // Server-to-client request: answered asynchronously.
                                                method != null && id != null -> synchronized(jobs) {
                                                    jobs.add(
                                                        scope.launch {
                                                            dispatchServerRequest(cfg, session, id, method, params)
                                                        },
                                                    )
                                                }
                                                // A notification runs synchronously on the OkHttp
                                                // callback thread, so a slow callback stalls stream
                                                // reading.
                                                method != null -> onNotification?.invoke(method, params)
                                                // Setting matched ends the while loop.
                                                targetId != null && id == targetId -> matched = message
                                            }
                                        }
                                    }
                                }
                            } catch (e: IOException) {
                                // The exception escapes suspendCancellableCoroutine, so the join
                                // below is skipped and handlers already launched finish
                                // unobserved.
                                cont.resumeWithException(e)
                                return
                            }
                            cont.resume(
                                StreamOutcome(
                                    httpStatus = resp.code,
                                    sessionId = sessionHeader,
                                    matchedResponse = matched,
                                ),
                            )
                        }
                    }
                },
            )
        }
        // Handlers are snapshotted under the lock and joined, so their replies are posted before
        // the originating request returns.
        synchronized(jobs) { jobs.toList() }.forEach { it.join() }
        rawOutcome
    }

    /**
     * Only elicitation/create is answered with a result. Every other method gets an error reply
     * naming it.
     */
    internal suspend fun dispatchServerRequest(
        cfg: McpHttpServerConfig,
        session: McpNegotiatedSession,
        id: JsonElement,
        method: String,
        params: JsonObject,
    ) {
        if (method == "elicitation/create") {
            val response = try {
                val request: McpElicitationRequest = Mcp2026Codec.decodeElicitationCreateParams(params)
                // Without a handler, the request is answered with DECLINE instead of an error.
                elicitationHandler?.invoke(request)
                    ?: McpElicitationResponse(action = McpElicitationAction.DECLINE)
            } catch (e: Exception) {
                // A decoding failure or a handler exception becomes an error reply carrying the
                // exception message.
                sendJsonRpcResponse(cfg, session, id, error = -32602 to (e.message ?: "Invalid elicitation params"))
                return
            }
            sendJsonRpcResponse(cfg, session, id, result = Mcp2026Codec.encodeElicitationResponse(response))
            return
        }
        sendJsonRpcResponse(cfg, session, id, error = -32601 to "Unsupported client request: $method")
    }

    /**
     * Returns null, so the entry is skipped, unless name is a non-blank string. Missing fields
     * default to "" for description, {} for schema, null for each hint and 0 for cost.
     */
    private fun parseToolDescriptor(obj: JsonObject): McpToolDescriptor? {
        val name = (obj["name"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf {
            it.isNotBlank()
        } ?: return null
        val description = (obj["description"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val inputSchema = obj["inputSchema"] as? JsonObject ?: JsonObject(emptyMap())
        val annObj = obj["annotations"] as? JsonObject
        val annotations = McpAnnotations(
            readOnlyHint = (annObj?.get("readOnlyHint") as? JsonPrimitive)?.booleanOrNull,
            destructiveHint = (annObj?.get("destructiveHint") as? JsonPrimitive)?.booleanOrNull,
            openWorldHint = (annObj?.get("openWorldHint") as? JsonPrimitive)?.booleanOrNull,
        )
        // longOrNull parses the primitive's content, so both 5 and "5" give 5. Anything else gives
        // 0.
        val cost = (obj["estimatedCostUnits"] as? JsonPrimitive)?.longOrNull ?: 0L
        return McpToolDescriptor(
            name = name,
            description = description,
            inputSchema = inputSchema,
            annotations = annotations,
            estimatedCostUnits = cost,
        )
    }

    private fun parseToolCallResult(result: JsonObject): McpResult {
        val base = Mcp2026Codec.decodeTaskCallResult(result)
        // Cost is read from the result's _meta.costUnits and defaults to 0 when absent or
        // non-numeric.
        val costUnits = ((result["_meta"] as? JsonObject)?.get("costUnits") as? JsonPrimitive)?.longOrNull ?: 0L
        return McpResult(text = base.text, isError = base.isError, estimatedCostUnits = costUnits)
    }

    /**
     * unauthorized is set only for 401/403. matchedResponse is set only on 2xx. rawBody is filled
     * for non-2xx and plain-JSON replies, not for streams.
     */
    internal data class StreamOutcome(
        val httpStatus: Int,
        val unauthorized: Boolean = false,
        val wwwAuthenticate: String? = null,
        val sessionId: String? = null,
        val rawBody: String = "",
        val rpcErrorCode: Int? = null,
        val matchedResponse: JsonObject? = null,
    )

    companion object {
        private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
        internal val json = Json { ignoreUnknownKeys = true }

        /**
         * One timeout covers connect, read and write. In OkHttp the read timeout applies to each
         * read, so an event stream that stays silent longer than this fails with an IOException.
         */
        fun defaultHttpClient(timeoutMs: Long = 30_000L): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
    }
}
