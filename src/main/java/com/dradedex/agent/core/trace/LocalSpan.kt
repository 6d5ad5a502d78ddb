package com.dradedex.agent.core.trace

import com.google.protobuf.ByteString
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.Status
import java.security.SecureRandom

/**
 * A span of a run's trace, built up in memory and stored as OTLP [Span] snapshots. [parent] is
 * null for the run's root span; [step] is the agent step the span belongs to.
 */
open class LocalSpan(
    val traceId: ByteArray,
    val name: String,
    val parent: LocalSpan?,
    val kind: Span.SpanKind?,
    val step: Long?,
    val startNanos: Long,
) {
    private val spanId: ByteArray = randomId(8)

    /** The span id as lowercase hex. */
    val id: String = hex(spanId)

    private val attributes = linkedMapOf<String, AnyValue>()
    private var failed = false

    @Synchronized
    fun setAttribute(key: String, value: String): LocalSpan = put(key, AnyValue.newBuilder().setStringValue(value).build())

    @Synchronized
    fun setAttribute(key: String, value: Long): LocalSpan = put(key, AnyValue.newBuilder().setIntValue(value).build())

    fun setAttribute(key: String, value: Int): LocalSpan = setAttribute(key, value.toLong())

    @Synchronized
    fun setAttribute(key: String, value: Boolean): LocalSpan = put(key, AnyValue.newBuilder().setBoolValue(value).build())

    /** Marks the span's status as an error. */
    @Synchronized
    fun error(): LocalSpan = apply { failed = true }

    /** The span as stored now; without [endNanos] it has no end yet. */
    @Synchronized
    fun snapshot(endNanos: Long? = null): Span {
        val b = Span.newBuilder()
            .setTraceId(ByteString.copyFrom(traceId))
            .setSpanId(ByteString.copyFrom(spanId))
            .setName(name)
            .setKind(kind ?: Span.SpanKind.SPAN_KIND_INTERNAL)
            .setStartTimeUnixNano(startNanos)
        parent?.let { b.setParentSpanId(ByteString.copyFrom(it.spanId)) }
        endNanos?.let { b.setEndTimeUnixNano(it) }
        attributes.forEach { (k, v) -> b.addAttributes(KeyValue.newBuilder().setKey(k).setValue(v)) }
        if (failed) b.setStatus(Status.newBuilder().setCode(Status.StatusCode.STATUS_CODE_ERROR))
        return b.build()
    }

    private fun put(key: String, value: AnyValue): LocalSpan = apply { attributes[key] = value }

    companion object {
        private val random = SecureRandom()

        fun randomId(bytes: Int): ByteArray = ByteArray(bytes).also(random::nextBytes)

        internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
