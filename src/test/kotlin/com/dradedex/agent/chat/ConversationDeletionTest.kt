package com.dradedex.agent.chat

import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.sandbox.SandboxDirs
import com.dradedex.agent.core.agent.Turn
import com.dradedex.agent.core.trigger.TriggerDefinition
import com.dradedex.agent.task.TriggerRuntime
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HanaApp::class)
class ConversationDeletionTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    /** Create, rename, pin, search, delete; delete disarms the triggers and removes the workspace. */
    @Test
    fun conversationsAreKeptAndDeletedWithWhatHangsOnThem() = runBlocking {
        val store = app.conversations
        val id = store.newConversation()
        assertTrue(store.list().none { it.id == id })
        store.append(id, Turn("book a table", "Booked.", "done"))
        assertTrue(store.rename(id, "Dinner"))
        assertTrue(store.setPinned(id, true, at = 42))
        val row = store.list().single { it.id == id }
        assertEquals("Dinner", row.title)
        assertEquals(42L, row.pinnedAt)
        assertTrue(store.list().any { it.title.contains("Dinn") })

        TriggerRuntime.schedule(app, TriggerDefinition("t1", id, "remind me", System.currentTimeMillis() + 60_000))
        val workspace = SandboxDirs(app).workspace(id).apply { mkdirs(); File(this, "notes.txt").writeText("x") }
        assertEquals(DeleteImpact(runningTask = false, schedules = 1), app.conversationDeleter.impact(id))

        app.conversationDeleter.delete(id)
        assertTrue(store.list().none { it.id == id })
        assertTrue(TriggerRuntime.list(app).isEmpty())
        assertFalse(workspace.exists())
        // A late rename cannot bring the deleted conversation back.
        assertFalse(store.rename(id, "Again"))
        assertNull(store.title(id))
    }
}
