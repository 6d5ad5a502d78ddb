package com.dradedex.agent.core.trace

import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.trace.v1.Span

/**
 * One model call or tool call of a trace, as the trace screen lists it. [attempt] is set on
 * model calls only; [captured] tells whether the request body was kept.
 */
data class TraceRow(
    val id: String,
    val step: Long?,
    val name: String,
    val attempt: Long?,
    val status: String,
    val durationMs: Long,
    val input: Long?,
    val cached: Long?,
    val uncached: Long?,
    val output: Long?,
    val difference: String?,
    val contextChange: String?,
    val toolCallId: String?,
    val captured: Boolean,
    val sequence: Long,
) {
    companion object {
        /** The row of a stored child span; an unfinished span counts up to its start. */
        fun of(span: Span): TraceRow {
            val a = span.attributesList.associate { it.key to it.value }
            fun str(k: String) = a[k]?.takeIf { it.valueCase == AnyValue.ValueCase.STRING_VALUE }?.stringValue
            fun long(k: String) = a[k]?.takeIf { it.valueCase == AnyValue.ValueCase.INT_VALUE }?.intValue
            val input = long("gen_ai.usage.input_tokens")
            val cached = long("gen_ai.usage.cache_read.input_tokens")
            val end = span.endTimeUnixNano.takeIf { it > 0 } ?: span.startTimeUnixNano
            return TraceRow(
                id = LocalSpan.hex(span.spanId.toByteArray()),
                step = long("hana.step.index"),
                name = str("gen_ai.tool.name") ?: str("gen_ai.request.model") ?: span.name,
                attempt = long("hana.attempt"),
                status = str("hana.status") ?: "partial",
                durationMs = (end - span.startTimeUnixNano) / 1_000_000,
                input = input,
                cached = cached,
                uncached = if (input != null) input - (cached ?: 0) else null,
                output = long("gen_ai.usage.output_tokens"),
                difference = str("hana.context.first_changed_block"),
                contextChange = str("hana.context.change"),
                toolCallId = str("gen_ai.tool.call.id"),
                captured = a["hana.request.captured"]?.boolValue == true,
                sequence = long("hana.sequence") ?: 0,
            )
        }
    }
}
