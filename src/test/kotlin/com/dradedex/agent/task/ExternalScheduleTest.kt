package com.dradedex.agent.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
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

@RunWith(RobolectricTestRunner::class)
@Config(application = HanaApp::class)
class ExternalScheduleTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    @Before
    fun reset() = ExternalSchedule.RateLimiter.reset()

    /** Sends the broadcast as another app would (ordered) and returns the code the receiver set. */
    private fun send(task: String?): Int {
        var code: Int? = null
        val intent = Intent(ExternalSchedule.ACTION_CREATE_TASK).setPackage(app.packageName)
            .apply { task?.let { putExtra(ExternalSchedule.EXTRA_TASK, it) } }
        val result = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { code = resultCode }
        }
        app.sendOrderedBroadcast(intent, null, result, null, 0, null, null)
        // The accepted path finishes on a background thread.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); code?.let { return it }; Thread.sleep(20) }
        return code ?: 0
    }

    /** Behind its flag, one task a minute, with its result codes. */
    @Test
    fun broadcastCreatesOneTaskAMinuteBehindItsFlag() {
        assertEquals(403, send("check mail"))
        FeatureFlags.get(app).setExternalBroadcastEnabled(true)
        assertEquals(200, send("check mail"))
        val started = shadowOf(app).nextStartedService
        assertEquals(TaskService.ACTION_START, started.action)
        assertEquals("check mail", started.getStringExtra(TaskService.EXTRA_GOAL))
        val conversation = started.getStringExtra(TaskService.EXTRA_CONVERSATION)!!
        assertEquals(CurrentChat.Open(conversation), app.conversations.currentChat())
        assertTrue(app.conversations.title(conversation)!!.startsWith("[external] check mail"))
        // A second one within the minute is refused; a blank one is a bad request.
        assertEquals(429, send("again"))
        ExternalSchedule.RateLimiter.reset()
        assertEquals(400, send(" "))
    }
}
