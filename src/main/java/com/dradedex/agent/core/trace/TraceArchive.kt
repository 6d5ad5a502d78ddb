package com.dradedex.agent.core.trace

import io.opentelemetry.proto.trace.v1.Span
import java.io.OutputStream

/**
 * The stored trace of one run: its spans, the request blocks (stored once per digest), each
 * model call's body (a list of [BodyPart]s) and reply.
 */
interface TraceArchive {
    val runId: String

    /** Stores the latest snapshot of a span, replacing an earlier one of the same span. */
    fun store(span: Span)

    fun hasBlock(digest: String): Boolean

    /** Stores a request block; returns the bytes it added (0 when it was already there). */
    fun putBlock(digest: String, bytes: ByteArray, path: String): Int

    /** Stores the body of span [spanId]; returns the bytes written. */
    fun writeBody(spanId: String, parts: List<BodyPart>): Int

    fun writeReply(spanId: String, bytes: ByteArray)

    /** The run's root span (its summary), then the model and tool calls in the order they began. */
    fun rows(): List<TraceRow>

    /** Page [page] of the row's request and reply. */
    fun read(row: TraceRow, page: Int): Page? = bodyPage(row.id, page * PAGE_CHARS)

    /** [PAGE_CHARS] characters of span [spanId]'s request and reply from [offset]. */
    fun bodyPage(spanId: String, offset: Int): Page

    /** Writes the trace to [out]: OTLP protobuf, or with [includeBody] a zip holding the bodies too. */
    fun save(out: OutputStream, includeBody: Boolean)

    data class Page(val text: String, val hasMore: Boolean)

    companion object {
        const val PAGE_CHARS = 3000
    }
}
