/*
 * Turns OkHttp's callback-based calls into cancellable suspend functions, with one plain path
 * (execute) and one SSE streaming path (stream), and works out how long to wait before a retry.
 * Both paths go through observe, which ties the attempt to the InferenceRequest tag and the
 * coroutine's TraceCall when both exist, and then through requireProxyAccepted. Transport failures
 * become ModelError values, and networkError sends them to the proxy layer when NetProxy
 * recognises the cause. retryAfterMs reads a header first and falls back to scanning an error
 * body, first as JSON and then with regexes.
 */
package com.dradedex.agent.core.model

import com.dradedex.agent.core.net.NetProxy
import com.dradedex.agent.core.net.ProxyFailure
import com.dradedex.agent.core.trace.TraceCall
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** HTTP 调用助手:写成 suspend(OkHttp 回调式异步 → suspendCancellableCoroutine),解析 retry-after/流式。 */
internal object HttpSupport {
    /**
     * Lenient, unknown-key-tolerant parser used only by parseBody to read error bodies that may be
     * loosely formed JSON.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * 发送一次:OkHttp 异步执行 + 协程可取消(协程被取消 → cancel 掉在途 Call)。
     * 从请求的 tag(InferenceRequest) 取意图 + 当前协程的 TraceCall.Key 绑定 attempt,
     * 2xx 非空 body 回填 attempt,非 2xx 以 error 结束该 call;无采集 context 时退化为裸发送。
     * 异常原样抛出,绝不重发。
     */
    suspend fun execute(http: OkHttpClient, req: Request): RawResponse = observe(req) { attempt ->
        executeRaw(http, req, attempt)
    }.also(::requireProxyAccepted)

    /** 407 视为代理鉴权失败,归为代理层故障 Proxy(AuthFailed)。 */
    private fun requireProxyAccepted(raw: RawResponse) {
        // Runs after observe, so a 407 has already been recorded on the attempt and has finished
        // the trace call as "error" by the time this throws.
        if (raw.status == 407) throw ModelError.Proxy(ProxyFailure.AuthFailed)
    }

    /** 连接/传输失败归因(NetProxy.failure 判定):能判出代理故障即归 Proxy,否则原样 Network。 */
    fun networkError(http: OkHttpClient, req: Request, e: IOException): ModelError =
        NetProxy.failure(http, req.url, e)?.let { ModelError.Proxy(it, e) } ?: ModelError.Network(e)

    /** tag→attempt 绑定,包裹原始发送;无采集 context 时退化裸发送。 */
    private suspend inline fun observe(req: Request, send: (TraceCall.Attempt?) -> RawResponse): RawResponse {
        // Any of the three lookups failing (no tag, no TraceCall in context, or sending returning
        // null) falls back to an untraced send with a null attempt.
        val att = req.tag(InferenceRequest::class.java) ?: return send(null)
        val call = coroutineContext[TraceCall.Key] ?: return send(null)
        val a = call.sending(att) ?: return send(null)
        var raw = send(a)  // 异常直接透传,绝不重发
        // A streamed success returns an empty body, so nothing is recorded here for it; its events
        // were already passed to the attempt as they arrived. A 2xx with an empty body neither
        // records a packet nor finishes the call.
        if (raw.status in 200..299 && raw.body.isNotEmpty()) {
            a.packet(raw.body)
            // Replaces the response's onPacket with the attempt's packet function, so later
            // packets from the caller reach the same attempt.
            raw = raw.copy(onPacket = a::packet)
        } else if (raw.status !in 200..299) call.finish("error", null)
        return raw
    }

    private suspend fun executeRaw(http: OkHttpClient, req: Request, attempt: TraceCall.Attempt?): RawResponse =
        suspendCancellableCoroutine { cont ->
            val call = http.newCall(req)
            // Cancelling the coroutine cancels the Call. OkHttp then reports onFailure, which the
            // isActive guards ignore, so the continuation is never resumed twice.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Failures before a response arrives go through networkError, so proxy faults
                    // can be told apart from plain network faults.
                    if (cont.isActive) cont.resumeWithException(networkError(http, req, e))
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use { resp ->
                        attempt?.httpStatus(resp.code)
                        val raw = try {
                            // Reads the whole body into memory. An IOException here becomes
                            // Network directly, with no proxy attribution.
                            RawResponse(resp.code, resp.header("retry-after"), resp.body?.string().orEmpty())
                        } catch (e: IOException) {
                            if (cont.isActive) cont.resumeWithException(ModelError.Network(e))
                            return
                        }
                        if (cont.isActive) cont.resume(raw)
                    }
                }
            })
        }

    /**
     * 流式 SSE:逐行读取,以空行切分事件,把同一事件的 data 行用换行拼接后交给 [onEvent];
     * 读到 EOF 正常结束,返回空 body。
     *
     * 非 2xx 或 Content-Type 为 JSON 时整块读取 body 返回;
     * 既没有派发任何事件、Content-Type 又不是 event-stream 时报 BadResponse。
     */
    suspend fun stream(http: OkHttpClient, req: Request, onEvent: (String) -> Unit): RawResponse =
        observe(req) { attempt -> streamRaw(http, req, attempt, onEvent) }.also(::requireProxyAccepted)

    private suspend fun streamRaw(
        http: OkHttpClient, req: Request, attempt: TraceCall.Attempt?, onEvent: (String) -> Unit,
    ): RawResponse =
        suspendCancellableCoroutine { cont ->
            val call = http.newCall(req)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isActive) cont.resumeWithException(networkError(http, req, e))
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use { resp ->
                        attempt?.httpStatus(resp.code)
                        // Holds the data lines of the event being read. dispatched counts the
                        // events sent, for the check after EOF.
                        val dataLines = mutableListOf<String>()
                        var dispatched = 0
                        fun dispatch() {
                            if (dataLines.isEmpty()) return
                            dispatched++
                            val data = dataLines.joinToString("\n")
                            attempt?.packet(data); onEvent(data); dataLines.clear()
                        }
                        try {
                            // Error statuses are never parsed as SSE; their body is read in full
                            // so callers can pass it to retryAfterMs.
                            if (resp.code !in 200..299) {
                                val raw = RawResponse(
                                    resp.code, resp.header("retry-after"), resp.body?.string().orEmpty(),
                                )
                                if (cont.isActive) cont.resume(raw)
                                return
                            }

                            // Content-Type 为 JSON 时整块读取返回;否则按 SSE 逐行读取。
                            val contentType = resp.header("Content-Type")
                            // Covers servers that answer a stream request with a single JSON
                            // document, for example an error object sent with status 200.
                            if (contentType?.contains("application/json", ignoreCase = true) == true) {
                                if (cont.isActive) cont.resume(RawResponse(
                                    resp.code, resp.header("retry-after"), resp.body?.string().orEmpty(),
                                ))
                                return
                            }

                            // Thrown inside the try, so the catch below resumes with it unchanged,
                            // since it is not an IOException.
                            val source = resp.body?.source() ?: throw ModelError.BadResponse("流式响应没有内容")
                            // Stops reading when the coroutine is cancelled. readUtf8Line returns
                            // null at EOF.
                            while (cont.isActive) {
                                val line = source.readUtf8Line() ?: break
                                if (line.isEmpty()) {
                                    // SSE 事件边界：收齐本事件全部 data 行后作为一个 payload 转发。
                                    dispatch()
                                    continue
                                }
                                // Lines that do not start with "data:", such as event:, id: or ":"
                                // comments, are dropped.
                                if (line.startsWith("data:")) {
                                    // Removes only one space after the colon: "data:  x" keeps "
                                    // x".
                                    dataLines += line.removePrefix("data:").removePrefix(" ")
                                }
                            }
                            // 读到 EOF:派发剩余事件并校验是否为流式内容
                            if (cont.isActive) {
                                // Sends a last event that had no blank line after it before EOF.
                                dispatch()
                                val isEventStream = resp.header("Content-Type")
                                    ?.contains("event-stream", ignoreCase = true) == true
                                // A stream of type text/event-stream with zero events is accepted.
                                // Any other type that yielded no events, e.g. an empty text/plain
                                // body, is rejected.
                                if (dispatched == 0 && !isEventStream) {
                                    throw ModelError.BadResponse(
                                        "返回的不是流式内容(Content-Type: ${resp.header("Content-Type").orEmpty()})",
                                    )
                                }
                                // Returns an empty body, so observe records no extra packet and
                                // leaves the trace call open.
                                cont.resume(RawResponse(resp.code, resp.header("retry-after"), ""))
                            }
                        } catch (e: Exception) {
                            // Exceptions thrown by onEvent also end up here and are passed through
                            // unchanged.
                            if (cont.isActive) {
                                // IOException 归为 Network,其它异常原样透传
                                cont.resumeWithException(if (e is IOException) ModelError.Network(e) else e)
                            }
                        }
                    }
                }
            })
        }

    /**
     * 计算 retry-after 毫秒。
     *   1.优先 `retry-after` HTTP 响应头
     *   2.回退：从错误体里尽力提取毫秒(常见形如 retry_after:"120s" / retryDelay:"30s" / Try again in 60s / ...)
     *      找不到返回 null，由调用方自行退避。
     */
    fun retryAfterMs(header: String?, body: String? = null): Long? {
        // 1. 标准响应头（最高优先级）
        val headerMs = parseHeader(header)
        // The header takes priority over the body even when it parses to 0.
        if (headerMs != null) return headerMs

        // 2. 回退：从错误体/文本里提取
        if (!body.isNullOrBlank()) {
            val bodyMs = parseBody(body)
            if (bodyMs != null) return bodyMs
        }

        return null
    }

    private fun parseHeader(header: String?): Long? {
        if (header.isNullOrBlank()) return null
        val h = header.trim()
        // A bare or "s"-suffixed number is read as seconds: "120" gives 120000 and "1.5s" gives
        // 1500. Negative values are clamped to 0.
        val seconds = (if (h.endsWith("s", ignoreCase = true)) h.dropLast(1).trim() else h).toDoubleOrNull()
        if (seconds != null) return (seconds * 1000).toLong().coerceAtLeast(0L)
        return try {
            // Otherwise the header is read as an HTTP date. A date already past gives 0, and
            // anything unparsable gives null.
            val instant = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .parse(h) { java.time.Instant.from(it) }
            val delta = instant.toEpochMilli() - System.currentTimeMillis()
            delta.coerceAtLeast(0L)
        } catch (_: Exception) {
            null
        }
    }

    private fun parseBody(body: String): Long? {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return null

        // JSON extraction attempt
        try {
            // JSON is tried first. A parse failure is swallowed and the regex scan below runs. In
            // an array, the first object that yields a delay wins.
            val element = jsonParser.parseToJsonElement(trimmed)
            if (element is JsonObject) {
                findRetryDelayInJson(element)?.let { return it }
            } else if (element is JsonArray) {
                for (item in element) {
                    if (item is JsonObject) {
                        findRetryDelayInJson(item)?.let { return it }
                    }
                }
            }
        } catch (_: Exception) {}

        // String regex extraction attempt
        val regexes = listOf(
            // Generic Try again / Retry after variants with optional unit (default to seconds if omitted)
            Regex("""(?i)(?:retry|try\s+again)\s+(?:after|in)\s+([0-9]+(?:\.[0-9]+)?)\s*(s|sec|seconds|ms|milliseconds|m|min|minutes)?"""),
            Regex("""(?i)wait\s+([0-9]+(?:\.[0-9]+)?)\s*(s|sec|seconds|ms|milliseconds|m|min|minutes)"""),
            Regex("""(?i)rate\s+limit.*?in\s+([0-9]+(?:\.[0-9]+)?)\s*(s|sec|seconds|ms|milliseconds|m|min|minutes)"""),
            Regex("""(?i)quota\s+reset.*?in\s+([0-9]+(?:\.[0-9]+)?)\s*(s|sec|seconds|ms|milliseconds|m|min|minutes)""")
        )

        // Regexes are tried in list order and the first match wins, e.g. "Please try again in 20s"
        // gives 20000.
        for (regex in regexes) {
            val match = regex.find(trimmed)
            if (match != null) {
                val numStr = match.groupValues[1]
                // An unmatched optional unit group yields "", which falls to the seconds branch:
                // "retry after 3" gives 3000.
                val unit = match.groupValues.getOrNull(2)?.lowercase() ?: ""
                val num = numStr.toDoubleOrNull() ?: continue

                val ms = when {
                    // "m", "min" and "minutes" count as minutes, so "wait 2 min" gives 120000,
                    // while "ms" is taken as a raw millisecond count.
                    unit.startsWith("m") && !unit.startsWith("ms") -> num * 60 * 1000
                    unit == "ms" || unit == "milliseconds" -> num
                    else -> num * 1000
                }
                return ms.toLong().coerceAtLeast(0L)
            }
        }

        return null
    }

    private fun findRetryDelayInJson(obj: JsonObject): Long? {
        // Search order: these keys at the top level, then on error, then
        // error.details[].retryDelay, then the error.message text, then top-level
        // details[].retryDelay.
        val keys = listOf("retry_after", "retryAfter", "retryDelay", "retry_delay_seconds")

        // Direct keys
        for (key in keys) {
            obj[key]?.let { parseJsonDuration(it)?.let { return it } }
        }

        // Error object nesting
        val errorObj = obj["error"]
        if (errorObj is JsonObject) {
            for (key in keys) {
                errorObj[key]?.let { parseJsonDuration(it)?.let { return it } }
            }

            // Details array: error -> details -> retryDelay
            val details = errorObj["details"]
            if (details is JsonArray) {
                for (detail in details) {
                    if (detail is JsonObject) {
                        detail["retryDelay"]?.let { parseJsonDuration(it)?.let { return it } }
                    }
                }
            }

            // Extract from error.message text
            val message = errorObj["message"]
            if (message is JsonPrimitive) {
                val text = message.contentOrNull
                if (text != null) {
                    // Same pattern as the first regex in parseBody, applied only to error.message.
                    val match = Regex("""(?i)(?:retry|try\s+again)\s+(?:after|in)\s+([0-9]+(?:\.[0-9]+)?)\s*(s|sec|seconds|ms|milliseconds|m|min|minutes)?""").find(text)
                    if (match != null) {
                        val numStr = match.groupValues[1]
                        val unit = match.groupValues.getOrNull(2)?.lowercase() ?: ""
                        val num = numStr.toDoubleOrNull()
                        if (num != null) {
                            val ms = when {
                                unit.startsWith("m") && !unit.startsWith("ms") -> num * 60 * 1000
                                unit == "ms" || unit == "milliseconds" -> num
                                else -> num * 1000
                            }
                            return ms.toLong().coerceAtLeast(0L)
                        }
                    }
                }
            }
        }

        // Details array at top level
        val topDetails = obj["details"]
        if (topDetails is JsonArray) {
            for (detail in topDetails) {
                if (detail is JsonObject) {
                    detail["retryDelay"]?.let { parseJsonDuration(it)?.let { return it } }
                }
            }
        }

        return null
    }

    private fun parseJsonDuration(elem: JsonElement): Long? {
        if (elem is JsonPrimitive) {
            // Content of JsonNull is "null", which matches none of the forms below and gives null.
            val content = elem.content
            // Try parsing numeric seconds directly
            content.toDoubleOrNull()?.let {
                // Numbers and numeric strings count as seconds: 30 or "30" gives 30000.
                return (it * 1000).toLong().coerceAtLeast(0L)
            }
            // Try parsing string format like "30s", "1500ms"
            val trimmed = content.trim()
            // The "ms" check keeps "1500ms" out of the seconds branch. "30s" gives 30000, and
            // other suffixes such as "1m" give null.
            if (trimmed.endsWith("s", ignoreCase = true) && !trimmed.endsWith("ms", ignoreCase = true)) {
                val numStr = trimmed.dropLast(1).trim()
                numStr.toDoubleOrNull()?.let {
                    return (it * 1000).toLong().coerceAtLeast(0L)
                }
            } else if (trimmed.endsWith("ms", ignoreCase = true)) {
                val numStr = trimmed.dropLast(2).trim()
                numStr.toDoubleOrNull()?.let {
                    return it.toLong().coerceAtLeast(0L)
                }
            }
        }
        // Objects and arrays are not read as durations and give null.
        return null
    }
}
