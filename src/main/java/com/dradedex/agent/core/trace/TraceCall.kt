package com.dradedex.agent.core.trace

import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.InferenceRequest
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.ModelReply
import com.dradedex.agent.core.tool.Verb
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * One model call of a run being traced, carried in the coroutine context while the call runs:
 * HttpSupport asks it for an [Attempt] per request sent (retries are new attempts) and the trace
 * records each attempt as a span.
 */
class TraceCall internal constructor(
    private val trace: RunTrace,
    val step: Int,
    val model: ChatModel,
    val verb: (String) -> Verb,
    private var change: String?,
    val messages: List<Message>,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TraceCall>

    private var attempt: Attempt? = null

    /** The context change that led to this call, reported on its first request only. */
    @Synchronized
    internal fun takeChange(): String? = change?.takeIf { it.isNotEmpty() }.also { change = null }

    /** A request is going out: a new attempt, or null when the trace no longer records. */
    @Synchronized
    fun sending(request: InferenceRequest): Attempt? {
        attempt?.close("error", null)
        val span = trace.begin(this, request.body, request.messages, provider = request.provider, protocol = request.protocol)
            ?: return null
        return Attempt(span).also { attempt = it }
    }

    /** The call ended with [status]; the open attempt, if any, is closed with the reply. */
    @Synchronized
    fun finish(status: String, reply: ModelReply?) {
        attempt?.close(status, reply)
        attempt = null
    }

    inner class Attempt internal constructor(private val span: LocalSpan) {
        private val received = StringBuilder()

        /** A packet of the answer as it came (a whole body, or one stream event). */
        fun packet(data: String) {
            synchronized(received) { received.append(data).append('\n') }
        }

        fun httpStatus(code: Int) = trace.httpStatus(span, code)

        internal fun close(status: String, reply: ModelReply?) {
            val usage = reply?.usage
            trace.end(span, status, usage?.inputTokens, usage?.cachedInputTokens, usage?.outputTokens) {
                CapturedReply(reply?.text ?: synchronized(received) { received.toString() })
            }
        }
    }
}
