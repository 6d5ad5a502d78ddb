package com.dradedex.agent.task

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.ChatTaskActions
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer

/** A task runs for its conversation and is controlled while it works. */
@RunWith(RobolectricTestRunner::class)
class TaskServiceTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()
    private val server = ModelServer(key = "sk-test")

    @Before
    fun model() {
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl + "/v1")
    }

    @After
    fun close() = server.close()

    /** Hands the intent the app started to the service, as the system would. */
    private fun deliver(): TaskService {
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(TaskService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun until(what: () -> Boolean) = waitUntil(done = what)

    @Test
    fun aTaskRunsForItsConversationAndReportsItsResult() {
        val conversation = app.conversations.newConversation()
        TaskService.start(app, "say hello", conversation)
        val service = deliver()
        assertEquals(TaskService.PROGRESS_CHANNEL, shadowOf(service).lastForegroundNotification.channelId)
        until { app.conversations.turns(conversation).isNotEmpty() }
        val turn = app.conversations.turns(conversation).single()
        assertEquals("done", turn.status)
        assertTrue(turn.outcome, turn.outcome.contains("say hello"))
        // The ended run is kept as a task memory.
        until { app.memory.taskMemoryStore().getAll().isNotEmpty() }
        assertEquals("say hello", app.memory.taskMemoryStore().getAll().single().goal)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertTrue(nm.notificationChannels.map { it.id }.containsAll(
            listOf(TaskService.PROGRESS_CHANNEL, TaskService.ATTENTION_CHANNEL, TaskService.RESULT_CHANNEL)))
        until { shadowOf(nm).allNotifications.any { it.channelId == TaskService.RESULT_CHANNEL } }
        val result = shadowOf(nm).allNotifications.first { it.channelId == TaskService.RESULT_CHANNEL }
        assertEquals(conversation, shadowOf(result.contentIntent).savedIntent.getStringExtra(TaskService.EXTRA_OPEN_CONVERSATION))
    }

    @Test
    fun aRunningTaskIsSteeredAndStopped() {
        val conversation = app.conversations.newConversation()
        // The stand-in answers 429 with a retry-after, so the run keeps working for a while.
        TaskService.start(app, "status 429", conversation)
        deliver()
        val run = app.taskState.run(conversation)!!
        until { run.state.value is TaskState.Running }
        // The working run keeps the phone awake until it ends.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val actions = ChatTaskActions(app)
        actions.steer(conversation, "m1", "and check the time")
        deliver()
        until { run.steers.value.isNotEmpty() }
        // The working run took the steer at once, so it can no longer be withdrawn.
        assertEquals(SteerState.Received, run.steers.value.single().state)
        assertFalse(actions.withdrawSteer(conversation, "m1"))
        actions.cancelIn(conversation)
        until { app.conversations.turns(conversation).isNotEmpty() }
        assertEquals("stopped", app.conversations.turns(conversation).single().status)
        assertEquals(SteerState.Cancelled, run.steers.value.single().state)
        until { !ShadowPowerManager.getLatestWakeLock().isHeld }
    }

    @Test
    fun aStoppedRunKeepsWhatItSaidAsItsStopSummary() {
        val conversation = app.conversations.newConversation()
        TaskService.start(app, "call wait {\"seconds\": 60}", conversation)
        deliver()
        val run = app.taskState.run(conversation)!!
        until { (run.state.value as? TaskState.Running)?.tool == "wait" }
        // The run is stopped from its progress notification's Stop action.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val stop = nm.allNotifications.single { it.channelId == TaskService.PROGRESS_CHANNEL }.actions.single()
        assertEquals(app.getString(R.string.chat_stop), stop.title)
        Robolectric.buildService(TaskService::class.java, shadowOf(stop.actionIntent).savedIntent).create().startCommand(0, 1)
        until { app.taskState.run(conversation) == null }
        val turn = app.conversations.turns(conversation).single()
        assertEquals("stopped", turn.status)
        assertEquals("Calling wait.", turn.outcome)
        assertTrue(nm.allNotifications.none { it.channelId == TaskService.PROGRESS_CHANNEL })
    }
}
