package com.dradedex.agent.core.action

import com.dradedex.agent.core.assembly.toolDispatcher
import com.dradedex.agent.core.gate.ConfirmationGate
import com.dradedex.agent.core.gate.ConfirmationRequest
import com.dradedex.agent.core.guard.OperationGuards
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunSink
import com.dradedex.agent.core.risk.IrrevAction
import com.dradedex.agent.core.run.Attendance
import com.dradedex.agent.core.run.RunProvenance
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PhoneScreenStandIn
import stubs.PhoneScreenStandIn.Node

/** The gates every action passes in the executor: confirmation, approval, element naming. */
@RunWith(RobolectricTestRunner::class)
class ActionExecutorGatesTest {
    private val events = mutableListOf<RunEvent>()
    private val sink = object : RunSink {
        override fun event(e: RunEvent) { events += e }
    }

    private fun shop() = PhoneScreenStandIn(
        mapOf(
            "item" to listOf(Node("text", "Coffee beans"), Node("button", "Place order", link = "paid"), Node("button", "Back", link = "item")),
            "paid" to listOf(Node("text", "Thanks")),
        ),
        "item",
    )

    private fun executor(
        screen: PhoneScreenStandIn,
        gate: ConfirmationGate?,
        autonomous: Boolean = false,
        provenance: RunProvenance = RunProvenance(),
    ): ActionExecutor {
        val tools = toolDispatcher(screen)
        return ActionExecutor(
            tools, OperationGuards(), gate, {}, ActionRecorder(sink, System::currentTimeMillis),
            provenance = provenance, autonomous = autonomous,
        )
    }

    private fun ActionExecutor.tap(element: String) =
        runBlocking { run(Part.ToolCall("c1", "phone_tap", """{"element":"$element"}"""), Origin.Model(1)) }

    @Test
    fun anOrderWaitsForTheUsersApprovalAndUsesItOnce() {
        val screen = shop()
        val gate = ConfirmationGate()
        val exec = executor(screen, gate)
        val refused = exec.tap("Place order") as ActionOutcome.Refused
        assertEquals("confirmation_required", refused.code)
        assertEquals(IrrevAction.order, refused.hit!!.action)
        assertEquals("item", screen.page)

        gate.approve(ConfirmationRequest(IrrevAction.order, "Shop", "Coffee beans", "¥30", ""))
        assertTrue(exec.tap("Place order") is ActionOutcome.Ran)
        assertEquals("paid", screen.page)
        assertEquals("approved", events.filterIsInstance<RunEvent.Confirmation>().last().decision)
    }

    @Test
    fun withoutAGateOrUnattendedTheOrderIsRefusedAndAutonomousRunsGoAhead() {
        val screen = shop()
        assertEquals("approval_unavailable", (executor(screen, null).tap("Place order") as ActionOutcome.Refused).code)
        val unattended = RunProvenance(attendance = Attendance.Unattended)
        assertEquals(
            "approval_unavailable",
            (executor(screen, ConfirmationGate(), provenance = unattended).tap("Place order") as ActionOutcome.Refused).code,
        )
        assertEquals("item", screen.page)

        assertTrue(executor(screen, null, autonomous = true).tap("Place order") is ActionOutcome.Ran)
        assertEquals("paid", screen.page)
        assertEquals("autonomous", events.filterIsInstance<RunEvent.Confirmation>().last().decision)
    }

    @Test
    fun anElementNameThatMatchesNothingFailsWithoutTouchingTheScreen() {
        val screen = shop()
        val out = executor(screen, null).tap("Checkout") as ActionOutcome.Ran
        assertEquals("element_not_found", out.exec.content["error"].toString().trim('"'))
        assertEquals("item", screen.page)
        assertTrue(screen.inputs.isEmpty())
    }
}
