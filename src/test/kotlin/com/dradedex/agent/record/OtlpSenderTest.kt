package com.dradedex.agent.record

import com.dradedex.agent.core.trace.FileTraceArchive
import com.dradedex.agent.core.trace.LocalSpan
import io.opentelemetry.proto.trace.v1.Span
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.OtlpReceiverStub

@RunWith(RobolectricTestRunner::class)
class OtlpSenderTest {
    @Test
    fun aTraceGoesToTheCollectorAndItsReceiptIsRead() = runBlocking {
        val archive = FileTraceArchive(Files.createTempDirectory("otlp").toFile(), "run-1", 1_000_000)
        val root = LocalSpan(LocalSpan.randomId(16), "invoke_agent Hana", null, null, null, 1)
        archive.store(root.snapshot(5))
        archive.store(LocalSpan(root.traceId, "execute_tool tap", root, Span.SpanKind.SPAN_KIND_INTERNAL, 1, 2).snapshot(3))

        OtlpReceiverStub("Authorization", "Bearer t0k").use { collector ->
            val endpoint = OtlpSender.endpoint(collector.url)!!
            assertEquals("/v1/traces", endpoint.encodedPath)
            assertEquals(OtlpReceipt.Accepted, OtlpSender.send(archive, endpoint, "Authorization", "Bearer t0k"))
            assertEquals(listOf("execute_tool tap", "invoke_agent Hana"), collector.accepted.map { it.name }.sorted())
            assertEquals(OtlpReceipt.HttpError(401), OtlpSender.send(archive, endpoint, "Authorization", "Bearer nope"))

            archive.store(LocalSpan(root.traceId, "", root, null, 2, 4).snapshot(6))
            val receipt = OtlpSender.send(archive, endpoint, "Authorization", "Bearer t0k")
            assertEquals(1L, (receipt as OtlpReceipt.Rejected).spans)
        }
    }

    @Test
    fun endpointsAndHeadersAreCheckedBeforeSending() {
        assertNull(OtlpSender.endpoint("ftp://collector"))
        assertEquals("/custom/path", OtlpSender.endpoint("https://c.example/custom/path")!!.encodedPath)
        assertTrue(OtlpSender.validHeader("Authorization", ""))
        assertFalse(OtlpSender.validHeader("", "token"))
        assertFalse(OtlpSender.validHeader("X-Key", "a\r\nInjected: 1"))
    }
}
