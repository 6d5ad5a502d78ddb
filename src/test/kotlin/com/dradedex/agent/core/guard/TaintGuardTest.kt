package com.dradedex.agent.core.guard

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaintGuardTest {
    private val send = OutboundActionRequest(
        sessionId = "s1",
        toolName = "send_sms",
        args = buildJsonObject { put("to", JsonPrimitive("+100200")) },
    )

    @Test
    fun outboundActionAfterPrivateReadIsBlockedUntilApproved() {
        val guard = TaintGuard(clock = { 1_000L })
        // Nothing private read yet: the message may go out.
        assertEquals(TaintCheckOutcome.Allowed, guard.checkOutbound(send))

        val sources = guard.observeRead("s1", "read_sms")
        assertTrue(TaintSource.SMS in sources)

        val blocked = guard.checkOutbound(send) as TaintCheckOutcome.Blocked
        assertEquals(setOf(TaintSource.SMS), blocked.block.taintSources)
        assertEquals(1_000L, blocked.block.evidence.single().recordedAtMs)
        assertTrue(blocked.block.reason.startsWith("taint_blocked: "))

        // The approval token lets exactly one send through.
        guard.authorizeByToken("s1", blocked.block.approvalToken)
        assertEquals(TaintCheckOutcome.Allowed, guard.checkOutbound(send.copy(approvalToken = blocked.block.approvalToken)))
        assertTrue(guard.checkOutbound(send.copy(approvalToken = blocked.block.approvalToken)) is TaintCheckOutcome.Blocked)
    }

    @Test
    fun otherSessionsAndWhitelistedLinksStayOpen() {
        val guard = TaintGuard()
        guard.recordPrivacyRead("s1", TaintSource.CONTACTS, "contacts")
        assertEquals(TaintCheckOutcome.Allowed, guard.checkOutbound(send.copy(sessionId = "s2")))
        val local = OutboundActionRequest("s1", "web_navigate", args = buildJsonObject { put("url", JsonPrimitive("http://127.0.0.1/x")) })
        assertEquals(TaintCheckOutcome.Allowed, guard.checkOutbound(local))
    }
}
