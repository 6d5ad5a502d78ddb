package com.dradedex.agent.task

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.ui.MainActivity
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.waitUntil
import com.dradedex.agent.core.trigger.TriggerDefinition
import com.dradedex.agent.core.trigger.TriggerWindowState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer

@RunWith(RobolectricTestRunner::class)
// A plain application: HanaApp re-arms the saved plans itself at start, which would race this test's alarms.
@Config(application = android.app.Application::class)
class TriggerRuntimeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = context.getSystemService(AlarmManager::class.java)!!
    private val alarms = shadowOf(manager)
    private val hour = 3_600_000L
    private val now = System.currentTimeMillis()

    private fun plan(id: String, thread: String = "c1", interval: Long? = hour) =
        TriggerDefinition(id = id, threadId = thread, goal = "check the weather", atMs = now + hour, intervalMs = interval)

    /** Create, list, pause, resume, run now, reschedule and delete; timers re-armed at start. */
    @Test
    fun schedulesAreManagedAndRearmed() {
        TriggerRuntime.schedule(context, plan("t1"))
        TriggerRuntime.schedule(context, plan("t2", thread = "c2", interval = null))
        assertEquals(listOf("t1", "t2"), TriggerRuntime.list(context).map { it.id })
        assertEquals(2, alarms.scheduledAlarms.size)

        assertTrue(TriggerRuntime.setEnabled(context, "t1", false))
        assertFalse(TriggerRuntime.list(context).first { it.id == "t1" }.enabled)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(TriggerRuntime.setEnabled(context, "t1", true))
        assertEquals(2, alarms.scheduledAlarms.size)

        assertTrue(TriggerRuntime.reschedule(context, "t2", now + 5 * hour))
        assertEquals(now + 5 * hour, TriggerRuntime.list(context).first { it.id == "t2" }.nextAtMs)
        assertEquals(now + 5 * hour, alarms.scheduledAlarms.maxOf { it.triggerAtTime })

        // Run now goes through the same broadcast as the alarm.
        assertTrue(TriggerRuntime.runNow(context, "t1"))
        val fire = shadowOf(context as android.app.Application).broadcastIntents.last()
        assertEquals(TriggerRuntime.ACTION_FIRE, fire.action)
        assertEquals("t1", fire.getStringExtra(TriggerRuntime.EXTRA_TRIGGER))
        assertEquals(TriggerRuntime.RECEIVER, fire.component?.className)

        assertTrue(TriggerRuntime.remove(context, "t2"))
        assertEquals(listOf("t1"), TriggerRuntime.list(context).map { it.id })
        assertFalse(TriggerRuntime.remove(context, "t2"))

        // A new process has no alarms; rearm sets one for each enabled plan.
        alarms.scheduledAlarms.toList().forEach { manager.cancel(it.operation!!) }
        assertEquals(0, alarms.scheduledAlarms.size)
        TriggerRuntime.rearm(context)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun firingClaimsAWindowMovesThePlanOnAndRecordsItsResult() {
        TriggerRuntime.schedule(context, plan("rep"))
        TriggerRuntime.schedule(context, plan("once", interval = null))
        val due = now + hour

        val (repeated, key) = TriggerRuntime.fire(context, "rep", now = due)!!
        assertEquals("rep@$due", key)
        // A repeating plan moves on by its interval and stays armed.
        assertEquals(due + hour, repeated.nextAtMs)
        assertTrue(repeated.enabled)
        assertEquals(TriggerWindowState.Claimed, TriggerRuntime.snapshot(context).windows.single { it.triggerId == "rep" }.state)

        TriggerRuntime.delivered(context, key)
        assertEquals(TriggerWindowState.Delivered, TriggerRuntime.snapshot(context).windows.single { it.triggerId == "rep" }.state)

        // A one-shot plan is switched off once it fired; firing it again does nothing.
        val (once, onceKey) = TriggerRuntime.fire(context, "once", now = due)!!
        assertFalse(once.enabled)
        assertNull(TriggerRuntime.fire(context, "once", now = due))
        TriggerRuntime.actionFailed(context, onceKey, "no network")
        assertEquals(TriggerWindowState.Failed, TriggerRuntime.snapshot(context).windows.single { it.triggerId == "once" }.state)
        TriggerRuntime.interrupted(context, onceKey, "process died")
        assertEquals(TriggerWindowState.Unknown, TriggerRuntime.snapshot(context).windows.single { it.triggerId == "once" }.state)
    }

    /** Run now before its time: a window of its own, and a one-shot plan keeps its time. */
    @Test
    fun aPlanRunBeforeItsTimeKeepsItsSchedule() {
        TriggerRuntime.schedule(context, plan("once", interval = null))
        val (once, key) = TriggerRuntime.fire(context, "once", now = now)!!
        assertEquals("once@$now", key)
        assertTrue(once.enabled)
        assertEquals(now + hour, once.nextAtMs)
    }

    @Test
    fun changesToUnknownPlansReportFalseAndACorruptFileReadsEmpty() {
        assertFalse(TriggerRuntime.setEnabled(context, "nope", true))
        assertFalse(TriggerRuntime.reschedule(context, "nope", now))
        assertFalse(TriggerRuntime.runNow(context, "nope"))
        java.io.File(context.filesDir, "triggers-v1.json").writeText("{not json")
        assertTrue(TriggerRuntime.list(context).isEmpty())
    }

    /** Plans fired by their alarm run as tasks, with the app open and in the background; each leaves its result notification. */
    @Test
    @Config(application = HanaApp::class)
    fun aPlanRunLeavesItsResultNotification() = ModelServer(key = "sk-test").use { server ->
        val app = context as HanaApp
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl + "/v1")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun results() = nm.activeNotifications.filter { it.notification.channelId == TaskService.RESULT_CHANNEL }
            .map { it.notification.extras.getCharSequence("android.text").toString() }
        fun runPlan(id: String, before: List<String>) {
            val chat = app.conversations.newConversation()
            TriggerRuntime.schedule(app, plan(id, thread = chat).copy(goal = "say $id"))
            assertTrue(TriggerRuntime.runNow(app, id))
            shadowOf(Looper.getMainLooper()).idle()
            Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            // The new run's progress leaves the last run's result in place.
            assertEquals(before, results())
            waitUntil { app.conversations.turns(chat).isNotEmpty() && app.taskState.runs.value.isEmpty() }
            assertEquals(listOf("Echo: say $id"), results())
            assertTrue(nm.activeNotifications.none { it.notification.channelId == TaskService.PROGRESS_CHANNEL })
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            runPlan("open", emptyList())
            it.moveToState(Lifecycle.State.CREATED)
            runPlan("away", listOf("Echo: say open"))
        }
    }
}
