package com.dradedex.agent.task

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.i18n.ResourceTexts
import com.dradedex.agent.i18n.UiText
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskGateTest {
    @Before
    fun texts() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        UiText.source = ResourceTexts { context.resources }
    }

    /** Pause and resume: a paused task holds at its next step until it is resumed. */
    @Test
    fun pausedTaskHoldsUntilResumed() = runBlocking {
        val shown = mutableListOf<TaskState?>()
        var moves = 0
        val gate = TaskGate(MutableStateFlow(false), MutableStateFlow(true), moveBack = { moves++; true })
        gate.pause()
        val step = async { gate.pass({ true }) { shown += it }; true }
        repeat(5) { yield() }
        assertFalse(step.isCompleted)
        assertEquals("user_pause", (shown.last() as TaskState.Held).reason.why)
        gate.resume()
        assertTrue(withTimeout(2_000) { step.await() })
        assertEquals(0, moves)
    }

    @Test
    fun holdsOnLockShellAndMoveAway() = runBlocking {
        val locked = MutableStateFlow(true)
        val shell = MutableStateFlow(true)
        var moves = 0
        val gate = TaskGate(locked, shell, moveBack = { moves++; true })
        val held = mutableListOf<TaskState?>()
        val step = async { gate.pass({ true }) { held += it } }
        repeat(5) { yield() }
        assertEquals(TaskGate.LOCKED, (held.last() as TaskState.Held).reason)
        locked.value = false
        withTimeout(2_000) { step.await() }
        assertNull(held.last())

        // The task's app moved away: the gate holds until resumed, then brings it back.
        gate.onTaskMovedAway()
        val again = async { gate.pass({ true }) { held += it } }
        repeat(5) { yield() }
        assertEquals("paused", (held.last() as TaskState.Held).reason.code)
        gate.resume()
        withTimeout(2_000) { again.await() }
        assertEquals(1, moves)
        assertFalse(gate.movedAwayPending)
    }
}
