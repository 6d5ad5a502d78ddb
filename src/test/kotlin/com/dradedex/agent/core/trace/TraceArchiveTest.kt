package com.dradedex.agent.core.trace

import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.TracesData
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TraceArchiveTest {
    private val archive = FileTraceArchive(Files.createTempDirectory("trace").toFile(), "run-1", budgetBytes = 8_000)
    private val root = LocalSpan(LocalSpan.randomId(16), "invoke_agent Hana", null, null, null, 1_000_000)

    @Test
    fun blocksAreStoredOnceAndBodiesReadBackInPages() {
        val system = RequestBlock("system", "s".repeat(2_500))
        val user = RequestBlock("messages[0]", "u".repeat(1_000))
        assertEquals(2_500, archive.putBlock(system.digest, system.text.toByteArray(), system.path))
        assertEquals(0, archive.putBlock(system.digest, system.text.toByteArray(), system.path))
        archive.putBlock(user.digest, user.text.toByteArray(), user.path)

        val chat = LocalSpan(root.traceId, "chat m1", root, Span.SpanKind.SPAN_KIND_CLIENT, 1, 2_000_000)
            .setAttribute("gen_ai.request.model", "m1").setAttribute("hana.attempt", 1L)
            .setAttribute("hana.request.captured", true).setAttribute("gen_ai.usage.input_tokens", 120)
            .setAttribute("gen_ai.usage.cache_read.input_tokens", 100).setAttribute("hana.status", "ok")
        archive.writeBody(chat.id, listOf(BodyPart("system", system.digest, false, null), BodyPart("messages[0]", user.digest, false, null)))
        archive.writeReply(chat.id, "done".toByteArray())
        archive.store(root.snapshot())
        archive.store(chat.snapshot(9_000_000))

        // The run's root span comes first, as the trace page's summary.
        val (summary, row) = archive.rows()
        assertEquals(root.id, summary.id)
        assertEquals(listOf(chat.id, "m1", 1L, 20L, 7L, true), listOf(row.id, row.name, row.attempt, row.uncached, row.durationMs, row.captured))
        val first = archive.read(row, 0)!!
        val second = archive.read(row, 1)!!
        assertTrue(first.hasMore)
        assertFalse(second.hasMore)
        assertTrue((first.text + second.text).endsWith("── reply ──\ndone"))

        val proto = ByteArrayOutputStream().also { archive.save(it, false) }.toByteArray()
        assertEquals(2, TracesData.parseFrom(proto).getResourceSpans(0).getScopeSpans(0).spansCount)
        val zip = ByteArrayOutputStream().also { archive.save(it, true) }.toByteArray()
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertTrue("blocks/${system.digest}" in names && "replies/${chat.id}" in names && "trace.pb" in names)
    }

    @Test
    fun aBlockPastTheBudgetIsRefusedWithItsPath() {
        val big = RequestBlock("messages[3]", "x".repeat(9_000))
        val e = assertThrows(TraceDiskFull::class.java) { archive.putBlock(big.digest, big.text.toByteArray(), big.path) }
        assertEquals("messages[3]", e.block)
        assertFalse(archive.hasBlock(big.digest))
    }
}
