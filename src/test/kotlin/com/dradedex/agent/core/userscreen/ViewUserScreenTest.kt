package com.dradedex.agent.core.userscreen

import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.RoleChoice
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer

/** A run looks at the screen the user shared with its message. */
@RunWith(RobolectricTestRunner::class)
class ViewUserScreenTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()
    private val server = ModelServer(key = "sk-test")

    @After
    fun close() = server.close()

    @Test
    fun aRunReadsTheSharedScreenUntilItsAppMayNoLongerBeShared() {
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl, ProviderConfig.Kind.Anthropic)
        // A vision model, so the shared screen comes with its picture.
        app.providers.choose(ModelRole.Vision, RoleChoice.SameAsMain)
        val notes = "com.example.notes"

        fun viewIn(conversation: String, id: String, call: String = """view_user_screen {"id":"$id"}"""): String {
            val before = app.conversations.turns(conversation).size
            TaskService.start(app, UserScreenMessage.compose(id, "call $call"), conversation)
            Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            waitUntil { app.conversations.turns(conversation).size > before }
            val turn = app.conversations.turns(conversation).last()
            assertEquals("done", turn.status)
            val runId = turn.runId!!
            return RunStore(app).events(runId).filterIsInstance<RunEvent.ToolResult>().first { it.tool == call.substringBefore(' ') }.resultJson
        }

        val conversation = app.conversations.newConversation()
        val shot = CapturedScreen(byteArrayOf(1, 2, 3), ScreenContent("Notes", notes, listOf(UserScreenLine(12, 80, "Buy milk"))), listOf(notes))
        val saved = runBlocking { app.userScreens.save(conversation, shot) }
        val seen = viewIn(conversation, saved.id)
        assertTrue(seen, seen.contains("Buy milk") && seen.contains("(12,80)"))
        // Its picture is shown to the model under the screenshot's note.
        assertTrue("\"text\":\"Screenshot note.\"" in server.lastBody.getValue("/v1/messages"))
        // The shared screen is also among the run's past screens.
        val past = viewIn(conversation, saved.id, """view_past_screens {"ids":[1]}""")
        assertTrue(past, past.contains("\"app\":\"$notes\""))

        // Once the user keeps the app from the agent, only the basic facts come back.
        app.appAccess.setBlocked(notes, true)
        val other = app.conversations.newConversation()
        val again = runBlocking { app.userScreens.save(other, shot) }
        val blocked = viewIn(other, again.id)
        assertTrue(blocked, blocked.contains("\"blocked\":true"))
        assertFalse(blocked, blocked.contains("Buy milk"))
    }
}
