package com.dradedex.agent.takeover

import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.tool.HandBack
import com.dradedex.agent.core.tool.HandBackOutcome
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TakeoverTest {
    private val queue = TakeoverQueue()
    private val wait = TaskState.WaitingTakeover("Log in, please", "login")
    private var now = 1_000L

    private fun takeover(backs: MutableList<HandBack>) = Takeover(queue, { backs += it }, { now })

    /** The hand-over: the user takes over, hands back, and the run resumes with the result. */
    @Test
    fun userTakesOverAndHandsBack() = runBlocking {
        val backs = mutableListOf<HandBack>()
        val t = takeover(backs)
        t.onState(wait)
        assertEquals(Takeover.Stage.Waiting, t.stage.value)
        val key = t.waitKey!!
        assertTrue(t.takeOver(key))
        assertEquals(Takeover.Stage.HandedOver, t.stage.value)
        now += 4_000
        assertTrue(t.handBack(key, finished = true))
        assertEquals(HandBack(HandBackOutcome.complete, userFinished = true, durationMs = 4_000), backs.single())
        assertEquals(Takeover.Stage.None, t.stage.value)
        assertNull(t.waitKey)
    }

    @Test
    fun oneTakeoverAtATimeAndStaleKeysAreRefused() = runBlocking {
        val firstBacks = mutableListOf<HandBack>()
        val secondBacks = mutableListOf<HandBack>()
        val first = takeover(firstBacks)
        val second = takeover(secondBacks)
        first.onState(wait)
        second.onState(wait)
        assertEquals(1, queue.ahead(second))
        // The second run waits its turn.
        assertFalse(second.takeOver())
        assertEquals(Takeover.QUEUED, second.problem.value)
        // An action from an old notification (another wait key) does nothing.
        assertFalse(first.skip(first.waitKey!! + 1))
        assertTrue(first.skip(first.waitKey))
        assertEquals(HandBackOutcome.skipped, firstBacks.single().outcome)
        // The first left the queue: the second is at the front and may take over now.
        assertNull(second.problem.value)
        assertTrue(second.takeOver())
        // The run leaving the wait state (it was stopped) aborts nothing it did not wait for.
        second.onState(TaskState.Cancelled)
        assertEquals(Takeover.Stage.None, second.stage.value)
        second.cancel()
        assertTrue(secondBacks.isEmpty())
    }
}
