package com.dradedex.agent.core.agent

import com.dradedex.agent.core.guard.OperationGuards
import com.dradedex.agent.core.guard.OutboundActionRequest
import com.dradedex.agent.core.guard.Severity
import com.dradedex.agent.core.guard.TaintCheckOutcome
import com.dradedex.agent.core.guard.TaintGuard
import com.dradedex.agent.core.guard.TaintSource
import com.dradedex.agent.core.guard.OutboundActionKind
import com.dradedex.agent.core.replay.Anchors
import com.dradedex.agent.core.replay.MemoryRouteStore
import com.dradedex.agent.core.replay.Route
import com.dradedex.agent.core.replay.RouteMatcher
import com.dradedex.agent.core.replay.RouteStep
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentSpeedAndGuardTest {

    private fun route(id: String, template: String, slots: Int, successes: Int = 0, disabled: Boolean = false) = Route(
        id = id, template = template, slots = slots, packages = listOf("com.tencent.mm"), appVersions = emptyMap(),
        steps = listOf(RouteStep("phone_tap", """{"ref":"{1}"}""", before = Anchors("com.tencent.mm", listOf("微信")))),
        successes = successes, disabled = disabled, lastUsedMs = 0,
    )

    @Test
    fun recordedRouteIsChosenWithItsSlotsAndTheFastAppPathOpensAnInstalledApp() {
        val store = MemoryRouteStore(listOf(
            route("a", "给{1}发消息说{2}", 2),
            route("b", "给{1}发消息说{2}", 2, successes = 3),
            route("off", "打开微信", 0, successes = 9, disabled = true),
        ))
        val choice = RouteMatcher(store).choose("给 张三 发消息说 晚上见")!!
        // The route with more successes wins; the slots are the words in the template's places.
        assertEquals("b", choice.route.id)
        assertEquals(listOf("张三", "晚上见"), choice.slots)
        assertNull(RouteMatcher(store).choose("打开微信"))
        store.update("b") { it.copy(disabled = true) }
        assertEquals("a", RouteMatcher(store).choose("给张三发消息说好")!!.route.id)

        val installed = listOf("com.tencent.mm" to "微信", "com.smile.gifmaker" to "快手", "com.kuaishou.nebula" to "快手极速版")
        val open = AppFastPath.match("快手极速版", installed)!!
        assertEquals("com.kuaishou.nebula", open.packageName)
        assertTrue(open.isPureOpen)
        assertFalse(AppFastPath.match("微信里搜一下天气", installed)!!.isPureOpen)
        assertNull(AppFastPath.match("查一下明天的天气", installed))
    }

    @Test
    fun taintGuardBlocksAnOutboundSendAfterAPrivateReadUntilTheUserAllowsIt() {
        val guard = TaintGuard()
        val send = OutboundActionRequest("s1", "phone_send_message", Verb.Tap, currentPackage = "com.tencent.mm",
            irrevAction = com.dradedex.agent.core.risk.IrrevAction.send)
        // Nothing private read yet: the send goes through.
        assertEquals(TaintCheckOutcome.Allowed, guard.checkOutbound(send))
        val read = guard.observeRead("s1", "phone_read_contacts", packageName = "com.android.contacts")
        assertTrue(TaintSource.CONTACTS in read)
        val blocked = guard.checkOutbound(send) as TaintCheckOutcome.Blocked
        assertEquals(OutboundActionKind.SEND_MESSAGE, blocked.block.actionKind)
        assertTrue(blocked.block.reason.startsWith("taint_blocked"))
        // Another session is untouched; a one-shot grant lets exactly one send through.
        assertEquals(TaintCheckOutcome.Allowed, guard.checkOutbound(send.copy(sessionId = "s2")))
        guard.authorizeOnce("s1", OutboundActionKind.SEND_MESSAGE, "com.tencent.mm")
        assertEquals(TaintCheckOutcome.Allowed, guard.checkOutbound(send))
        assertTrue(guard.checkOutbound(send) is TaintCheckOutcome.Blocked)
    }

    @Test
    fun operationGuardsWarnThenStopOnRepeatsFailuresAndReadLoops() {
        val g = OperationGuards()
        val args = JsonObject(mapOf("x" to JsonPrimitive(100), "y" to JsonPrimitive(210)))
        assertTrue(g.beforeAction("phone_tap", args, false).isEmpty())
        assertTrue(g.beforeAction("phone_tap", args, false).isEmpty())
        assertEquals(Severity.Warn, g.beforeAction("phone_tap", args, false).single().severity)
        // Screenshots never count as repeats; a new page resets the count.
        assertTrue(g.beforeAction("phone_screenshot", JsonObject(emptyMap()), true).isEmpty())
        val before = g.progressVersion
        assertTrue(g.read("phone_observe", g.firstSeen("page-1"), pageKey = "page-1").isEmpty())
        assertEquals(before + 1, g.progressVersion)
        repeat(4) { g.beforeAction("phone_tap", args, false) }
        assertNull(g.stop)
        assertEquals("repeating_action", g.beforeAction("phone_tap", args, false).single().code)
        assertEquals("repeating_action", g.stop!!.code)

        val reads = OperationGuards()
        reads.read("web_read_page", reads.firstSeen("p"), pageKey = "p")
        val verdicts = (1..3).flatMap { reads.read("web_read_page", reads.firstSeen("p"), pageKey = "p") }
        assertEquals(listOf("read_loop"), verdicts.map { it.code })
        val fails = OperationGuards()
        val failed = JsonObject(mapOf("ok" to JsonPrimitive(false)))
        val out = (1..5).map { fails.result("phone_tap", failed) }
        assertTrue(out[1].isEmpty())
        assertEquals(Severity.Stop, out[4].single().severity)
        assertTrue(fails.result("phone_tap", JsonObject(mapOf("ok" to JsonPrimitive(true)))).isEmpty())
    }
}
