package com.dradedex.agent.record

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.record.RunEvent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunRecordTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun eventsOfARunAreWrittenAndReadBack() {
        val store = RunStore(context)
        val run = store.open("Book a table for 2, call 13800138000")
        val events = listOf(
            RunEvent.TaskStarted(1_000, "Book a table", model = "qwen-max"),
            RunEvent.ModelReply(1_100, 1, "Opening the app", "launch_app", """{"package":"com.example"}""",
                120, 30, 10, 400, "qwen-max", "main"),
            RunEvent.ToolResult(1_600, 1, "launch_app", """{"ok":true}""", true, null, 250, callId = "c1"),
            RunEvent.Media(atMillis = 1_700, shotSeq = 1, step = 1, placeLabel = "com.example"),
            RunEvent.OutcomeJudged(1_900, "succeeded", "table booked", "judge"),
            RunEvent.TaskEnded(2_000, "succeeded", "done"),
        )
        events.forEach(run::event)
        run.close()
        run.event(RunEvent.State(2_100, "late", null))

        // A fresh store over the same files reads the run back: the log, the summary and its metrics.
        val again = RunStore(context)
        assertEquals(events, again.events(run.runId))
        val summary = again.list().single { it.id == run.runId }
        assertEquals("Book a table for 2, call ${Redactor.MASK}", summary.goal)
        assertEquals(2_000L, summary.endedAtMs)
        assertEquals("succeeded", summary.outcome)
        assertEquals("succeeded", summary.judged)
        assertEquals("qwen-max", summary.model)
        assertEquals(summary, runBlocking { again.reader().summary(run.runId) })
        val metrics = again.metrics.recent(5).last()
        assertEquals(run.runId, metrics.runId)
        assertEquals(1, metrics.modelCalls)
        assertEquals(1, metrics.steps)
        assertEquals("succeeded", metrics.outcome)
    }

    @Test
    fun appendedJudgmentUpdatesTheSummaryAndMetrics() {
        val store = RunStore(context)
        val run = store.open("check the weather")
        run.event(RunEvent.TaskStarted(10, "check the weather"))
        run.event(RunEvent.TaskEnded(20, "failed", "tool_error"))
        run.close()
        assertEquals("tool_error", store.metrics.recent(1).single().failKind)

        store.append(run.runId, RunEvent.OutcomeJudged(30, "partial", "only half", null))
        assertEquals("partial", store.summary(run.runId)?.judged)
        assertEquals("partial", store.metrics.recent(1).single().outcome)
        assertEquals(3, store.events(run.runId).size)
    }

    @Test
    fun corruptLinesAreDroppedAndTheUsageLogKeepsOnlyUsageFields() {
        val store = RunStore(context)
        val run = store.open("count tokens")
        run.event(RunEvent.TaskStarted(10, "count tokens", "m1"))
        run.event(RunEvent.ModelReply(11, 1, "secret words", null, null, 5, 6, 7, 8, "m1", "main"))
        File(context.filesDir, "runs/${run.runId}/${RunStore.EVENTS}").appendText("not json\n")
        run.event(RunEvent.State(12, "ctx", "size=1"))

        assertEquals(3, store.events(run.runId).size)
        val usage = store.usageLog(run.runId).lines().filter { it.isNotEmpty() }
        assertEquals(
            listOf(
                """{"type":"task_started","atMs":10,"model":"m1"}""",
                """{"type":"model_reply","atMs":11,"step":1,"inputTokens":5,"outputTokens":6,"cachedTokens":7,"latencyMs":8,"model":"m1","role":"main"}""",
                """{"type":"unreadable_event","line":3}""",
            ),
            usage,
        )
        assertFalse(usage.any { "secret" in it })
    }

    @Test
    fun idsOutsideTheArchiveResolveToNothing() {
        val store = RunStore(context)
        assertTrue(store.events("../../shared_prefs").isEmpty())
        assertNull(store.summary("20260101-000000-abcdef"))
        assertNotNull(store.open("x").runId)
    }
}
