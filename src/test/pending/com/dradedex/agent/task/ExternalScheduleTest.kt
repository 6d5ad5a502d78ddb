package com.dradedex.agent.task

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.chat.CurrentChat
import com.dradedex.agent.settings.FeatureFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBroadcastPendingResult

/** Waits for HanaApp and ConversationStore to enter the build (see src/main/pending/). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HanaApp::class)
class ExternalScheduleTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    @Before
    fun reset() = ExternalSchedule.RateLimiter.reset()

    private fun send(task: String?): Pair<Int, String?> {
        val receiver = ExternalScheduleReceiver()
        val pending = ShadowBroadcastPendingResult.create(0, null, null, true)
        receiver.setPendingResult(pending)
        val intent = Intent(ExternalSchedule.ACTION_CREATE_TASK).apply { task?.let { putExtra(ExternalSchedule.EXTRA_TASK, it) } }
        receiver.onReceive(app, intent)
        // The accepted path finishes on a background thread.
        repeat(100) { if (pending.resultCode != 0) return pending.resultCode to pending.resultData; Thread.sleep(20) }
        return pending.resultCode to pending.resultData
    }

    /** Job 7: behind its flag, one task a minute, with its result codes. */
    @Test
    fun broadcastCreatesOneTaskAMinuteBehindItsFlag() {
        assertEquals(403, send("check mail").first)
        FeatureFlags.get(app).setExternalBroadcastEnabled(true)
        assertEquals(200, send("check mail").first)
        val started = shadowOf(app).nextStartedService
        assertEquals(TaskService.ACTION_START, started.action)
        assertEquals("check mail", started.getStringExtra(TaskService.EXTRA_GOAL))
        val conversation = started.getStringExtra(TaskService.EXTRA_CONVERSATION)!!
        assertEquals(CurrentChat.Open(conversation), app.conversations.currentChat())
        assertTrue(app.conversations.title(conversation)!!.startsWith("[external] check mail"))
        // A second one within the minute is refused; a blank one is a bad request.
        assertEquals(429, send("again").first)
        ExternalSchedule.RateLimiter.reset()
        assertEquals(400, send(" ").first)
    }
}
