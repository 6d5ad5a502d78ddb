package com.dradedex.agent.core.trace

import io.opentelemetry.proto.trace.v1.ResourceSpans
import io.opentelemetry.proto.trace.v1.ScopeSpans
import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.TracesData
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A [TraceArchive] in a directory: `spans/<id>.pb`, `blocks/<digest>`, `bodies/<id>.json` and
 * `replies/<id>`. Stored blocks may not take the directory past [budgetBytes]; the block that
 * would is refused with [TraceDiskFull].
 */
class FileTraceArchive(
    private val dir: File,
    override val runId: String,
    private val budgetBytes: Long,
) : TraceArchive {
    private val spans = File(dir, "spans")
    private val blocks = File(dir, "blocks")
    private val bodies = File(dir, "bodies")
    private val replies = File(dir, "replies")

    @Synchronized
    override fun store(span: Span) {
        spans.mkdirs()
        val name = LocalSpan.hex(span.spanId.toByteArray())
        val temp = File(spans, "$name.tmp")
        temp.writeBytes(span.toByteArray())
        if (!temp.renameTo(File(spans, "$name.pb"))) error("rename failed")
    }

    override fun hasBlock(digest: String): Boolean = File(blocks, digest).isFile

    @Synchronized
    override fun putBlock(digest: String, bytes: ByteArray, path: String): Int {
        val file = File(blocks, digest)
        if (file.isFile) return 0
        if (size() + bytes.size > budgetBytes) throw TraceDiskFull(path)
        blocks.mkdirs()
        file.writeBytes(bytes)
        return bytes.size
    }

    @Synchronized
    override fun writeBody(spanId: String, parts: List<BodyPart>): Int {
        bodies.mkdirs()
        val bytes = json.encodeToString(PARTS, parts).toByteArray()
        File(bodies, "$spanId.json").writeBytes(bytes)
        return bytes.size
    }

    @Synchronized
    override fun writeReply(spanId: String, bytes: ByteArray) {
        replies.mkdirs()
        File(replies, spanId).writeBytes(bytes)
    }

    override fun rows(): List<TraceRow> {
        val (root, calls) = readSpans().partition { it.parentSpanId.isEmpty }
        return root.map(TraceRow::of) + calls.map(TraceRow::of).sortedBy { it.sequence }
    }

    override fun bodyPage(spanId: String, offset: Int): TraceArchive.Page {
        val text = body(spanId)
        val end = minOf(text.length, offset + TraceArchive.PAGE_CHARS)
        return TraceArchive.Page(if (offset < end) text.substring(offset, end) else "", end < text.length)
    }

    override fun save(out: OutputStream, includeBody: Boolean) {
        val data = TracesData.newBuilder()
            .addResourceSpans(ResourceSpans.newBuilder().addScopeSpans(ScopeSpans.newBuilder().addAllSpans(readSpans())))
            .build()
        if (!includeBody) {
            data.writeTo(out)
            return
        }
        val zip = ZipOutputStream(out)
        zip.putNextEntry(ZipEntry("trace.pb"))
        data.writeTo(zip)
        zip.closeEntry()
        for (folder in listOf(blocks, bodies, replies)) {
            folder.listFiles()?.sortedBy { it.name }?.forEach { file ->
                zip.putNextEntry(ZipEntry("${folder.name}/${file.name}"))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        zip.finish()
    }

    /** The request blocks in order, each under its path, then the reply. */
    private fun body(spanId: String): String {
        val parts = File(bodies, "$spanId.json").takeIf { it.isFile }
            ?.let { json.decodeFromString(PARTS, it.readText()) }.orEmpty()
        return buildString {
            parts.forEach { part ->
                append("── ").append(part.path).append(" ──\n")
                part.digest?.let { File(blocks, it) }?.takeIf { it.isFile }?.let { append(it.readText()) }
                part.reason?.let { append("\n[").append(it).append(']') }
                append('\n')
            }
            File(replies, spanId).takeIf { it.isFile }?.let { append("── reply ──\n").append(it.readText()) }
        }
    }

    private fun readSpans(): List<Span> =
        spans.listFiles { f -> f.name.endsWith(".pb") }?.sortedBy { it.name }
            ?.mapNotNull { runCatching { Span.parseFrom(it.readBytes()) }.getOrNull() }.orEmpty()

    private fun size(): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        val PARTS = ListSerializer(BodyPart.serializer())
    }
}
