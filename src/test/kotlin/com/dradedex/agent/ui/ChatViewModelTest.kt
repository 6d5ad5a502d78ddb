package com.dradedex.agent.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.chat.DeleteImpact
import com.dradedex.agent.core.agent.Turn
import com.dradedex.agent.core.trigger.TriggerDefinition
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.task.TriggerRuntime
import com.dradedex.agent.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat's view of conversations, as HanaApp builds it. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun until(what: () -> Boolean) = waitUntil(timeoutMs = 10_000, step = ::idle, done = what)

    /** Open, rename, pin, then delete with its impact. */
    @Test
    fun theDrawerRenamesAndDeletesThroughTheModel() {
        val vm = app.chat
        val id = app.conversations.newConversation()
        app.conversations.append(id, Turn("book a table", "Booked.", "done", runId = "r1"))
        vm.openConversation(id)
        idle()
        val ex = vm.ui.value.exchanges.single()
        assertEquals(id, vm.ui.value.conversationId)
        assertEquals("book a table" to ExchangeStatus.Done, ex.goal to ex.status)

        vm.rename(id, "Dinner")
        vm.setPinned(id, true)
        assertEquals("Dinner", app.conversations.list().single { it.id == id }.title)

        TriggerRuntime.schedule(app, TriggerDefinition("t1", id, "remind me", System.currentTimeMillis() + 60_000))
        assertEquals(DeleteImpact(runningTask = false, schedules = 1), vm.deleteImpact(id))
        vm.delete(id)
        assertTrue(id in vm.deleted.value)
        idle()
        assertEquals(null, vm.ui.value.conversationId)
        until { app.conversations.list().none { it.id == id } && TriggerRuntime.list(app).isEmpty() }
    }

    /** With no Main model the send is refused and the chat says what blocks it. */
    @Test
    fun aSendWithoutAModelIsRefused() {
        val vm = app.chat
        val check = Prerequisites.Check(listOf(Problem.NoModel), setOf(Problem.NoModel))
        assertFalse(vm.send("hello", check))
        idle()
        assertEquals(listOf(Problem.NoModel), vm.ui.value.blocked)
        assertFalse(vm.send("   ", check))
    }
}
