/*
 * Turns one OkHttp response from an MCP server into a StreamOutcome and resumes a suspended
 * coroutine with it. onResponse branches on status and content type: a 401 returns only the
 * challenge and session headers, other non-2xx statuses and non-SSE bodies are read whole and
 * parsed as JSON, and text/event-stream bodies are read line by line into SSE events. Each event
 * passes through handlePayload, which launches a coroutine for server requests, forwards
 * notifications, and picks out the awaited response. Every resume is guarded by
 * continuation.isActive, so a cancelled or already resumed continuation is left alone.
 */
package com.dradedex.agent.mcp

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * targetId selects the awaited response by id; when it is null, any message carrying result or
 * error counts. callbackJobs is shared with the endpoint and is only appended to under its own
 * lock.
 */
internal class StreamCallback(
    private val continuation: CancellableContinuation<HttpMcpEndpoint.StreamOutcome>,
    private val targetId: JsonElement?,
    private val endpoint: HttpMcpEndpoint,
    private val scope: CoroutineScope,
    private val callbackJobs: MutableList<Job>,
    private val config: McpHttpServerConfig,
    private val session: McpNegotiatedSession
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // A transport failure means no response exists, so the waiter gets the IOException itself
        // rather than an outcome.
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { r ->
            val code = r.code
            val headerChallenge = r.header("WWW-Authenticate")
            val responseSessionId = r.header("Mcp-Session-Id")
            // The body is never read for 401; the flag and the WWW-Authenticate challenge let the
            // caller handle authentication before anything else.
            if (code == 401) {
                if (continuation.isActive) {
                    continuation.resume(
                        HttpMcpEndpoint.StreamOutcome(code, true, headerChallenge, responseSessionId)
                    )
                }
                return
            }
            val contentType = r.header("Content-Type")?.lowercase().orEmpty()
            when {
                code !in 200..299 -> {
                    // A body that cannot be read becomes an empty string, which then makes both
                    // JSON parses below yield null.
                    val bodyText = runCatching { r.body?.string().orEmpty() }.getOrDefault("")
                    // For a body like {"error":{"code":-32600}} this gives -32600; a quoted
                    // "-32600" also parses through contentOrNull, while a missing or non-numeric
                    // code gives null.
                    val errCode = runCatching {
                        HttpMcpEndpoint.json.parseToJsonElement(bodyText).jsonObject["error"]
                            ?.jsonObject?.get("code")
                            ?.let { it as? JsonPrimitive }
                            ?.contentOrNull
                            ?.toIntOrNull()
                    }.getOrNull()
                    val parsed = runCatching {
                        HttpMcpEndpoint.json.parseToJsonElement(bodyText).jsonObject
                    }
                    if (continuation.isActive) {
                        continuation.resume(
                            HttpMcpEndpoint.StreamOutcome(
                                httpStatus = code,
                                sessionId = responseSessionId,
                                rawBody = bodyText,
                                rpcErrorCode = errCode,
                                matchedResponse = parsed.getOrNull()
                            )
                        )
                    }
                }
                contentType.contains("text/event-stream") -> {
                    // Without a body there is nothing to scan, so the outcome carries only the
                    // status and session id.
                    val source = r.body?.source() ?: run {
                        if (continuation.isActive) {
                            continuation.resume(
                                HttpMcpEndpoint.StreamOutcome(code, sessionId = responseSessionId)
                            )
                        }
                        return
                    }
                    val dataLines = ArrayList<String>()
                    var matched: JsonObject? = null
                    try {
                        // A blank line ends an SSE event; stop once the awaited response has arrived.
                        while (continuation.isActive) {
                            // A null line means the server closed the stream.
                            val line = source.readUtf8Line() ?: break
                            if (line.isEmpty()) {
                                // Repeated blank lines with no buffered data are not events and
                                // are skipped.
                                if (dataLines.isEmpty()) continue
                                val payload = dataLines.joinToString("\n")
                                dataLines.clear()
                                val idTarget = targetId
                                handlePayload(scope, callbackJobs, endpoint, idTarget, matched, config, session, payload).also { updated ->
                                    matched = updated
                                }
                                // With targetId null, reading continues after a match, and a later
                                // result or error message replaces the earlier one.
                                if (targetId != null && matched != null) break
                                continue
                            }
                            // Lines starting with a colon are SSE comments.
                            if (line.startsWith(":")) continue
                            if (line.startsWith("id:")) {
                                // The event id is stored on the shared endpoint, not in this
                                // callback, so it outlives this response.
                                endpoint.lastEventId = line.removePrefix("id:").trim()
                                continue
                            }
                            if (line.startsWith("data:")) {
                                // Only one leading space is stripped; multiple data lines of one
                                // event are joined with newlines when the event ends.
                                dataLines.add(line.removePrefix("data:").removePrefix(" "))
                            }
                        }
                        // Flush an event left unterminated when the stream ended.
                        if (dataLines.isNotEmpty() && matched == null) {
                            val payload = dataLines.joinToString("\n")
                            handlePayload(scope, callbackJobs, endpoint, targetId, matched, config, session, payload).also { updated ->
                                matched = updated
                            }
                        }
                        if (continuation.isActive) {
                            continuation.resume(
                                HttpMcpEndpoint.StreamOutcome(code, sessionId = responseSessionId, matchedResponse = matched)
                            )
                        }
                    } catch (e: IOException) {
                        // A read error mid-stream fails the waiter even if a matching response was
                        // already found.
                        if (continuation.isActive) continuation.resumeWithException(e)
                    }
                }
                else -> {
                    // Reached for 2xx responses that are not event streams, such as a plain JSON
                    // reply.
                    val bodyText = runCatching { r.body?.string().orEmpty() }.getOrDefault("")
                    val parsed = runCatching { HttpMcpEndpoint.json.parseToJsonElement(bodyText).jsonObject }
                    if (continuation.isActive) {
                        continuation.resume(
                            HttpMcpEndpoint.StreamOutcome(code, sessionId = responseSessionId, rawBody = bodyText, matchedResponse = parsed.getOrNull())
                        )
                    }
                }
            }
        }
    }

    // Dispatches one SSE message: server requests, notifications, or the awaited response.
    // Returns the matched response, or the previous one if this message is not it.
    private fun handlePayload(
        scope: CoroutineScope,
        callbackJobs: MutableList<Job>,
        endpoint: HttpMcpEndpoint,
        targetId: JsonElement?,
        currentMatched: JsonObject?,
        config: McpHttpServerConfig,
        session: McpNegotiatedSession,
        payload: String
    ): JsonObject? {
        val trimmed = payload.trim()
        // Blank or non-object payloads leave the current match unchanged.
        if (trimmed.isEmpty()) return currentMatched
        val msg = runCatching { HttpMcpEndpoint.json.parseToJsonElement(trimmed).jsonObject }.getOrNull()
            ?: return currentMatched
        // A method counts only when it is a JSON string.
        val method = (msg["method"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        val id = msg["id"]
        when {
            // A message with both method and id is a server request; it runs in its own coroutine
            // so the stream keeps being read, and its job is recorded for the endpoint.
            method != null && id != null -> {
                val job = scope.launch {
                    handlePayloadJob(endpoint, config, session, id, method, msg)
                }
                synchronized(callbackJobs) { callbackJobs.add(job) }
            }
            // Notifications without an object params value get an empty object.
            method != null -> endpoint.onNotification?.invoke(method, msg["params"] as? JsonObject ?: JsonObject(emptyMap()))
            // Ids are compared as JsonElement values, so the numeric id 1 and the string id "1" do
            // not match.
            targetId != null && id == targetId -> return msg
            targetId == null && (msg.containsKey("result") || msg.containsKey("error")) -> return msg
        }
        return currentMatched
    }
}
