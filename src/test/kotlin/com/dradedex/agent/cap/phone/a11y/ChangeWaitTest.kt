package com.dradedex.agent.cap.phone.a11y

import android.graphics.Color
import com.dradedex.agent.cap.phone.display.FrameMath
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangeWaitTest {
    private val black = FrameMath.lumaGrid(90, 160) { _, _ -> Color.BLACK }
    private val white = FrameMath.lumaGrid(90, 160) { _, _ -> Color.WHITE }

    /** Runs the wait on a fake clock over [frames] (the last one repeats); returns the result and the time spent. */
    private fun wait(frames: List<IntArray?>, quiet: (Long) -> Long = { 1_000 }, tree: (Long) -> Boolean = { false }): Pair<Boolean, Long> = runBlocking {
        var t = 0L
        var i = 0
        val r = ChangeWait.awaitStableChange(
            now = { t },
            sleep = { t += it },
            frame = { frames[minOf(i++, frames.lastIndex)] },
            quietForMs = { quiet(t) },
            treeChanged = { tree(t) },
            beforeFrame = black,
        )
        r to t
    }

    @Test
    fun waitsForANewFrameToHoldStill() {
        val (changed, spent) = wait(listOf(black, white, white))
        assertTrue(changed)
        assertTrue(spent < ChangeWait.CAP_MS)
    }

    @Test
    fun anUnchangedScreenRunsToTheCapAndReportsNoChange() {
        val (changed, spent) = wait(listOf(black))
        assertFalse(changed)
        assertEquals(ChangeWait.CAP_MS, spent)
    }

    @Test
    fun aTreeChangeSettlesOnlyOnceTheTreeIsQuiet() {
        // Content events until 600 ms, then quiet: the tree change counts from 1000 ms on.
        val (changed, spent) = wait(listOf(black), quiet = { t -> if (t < 600) 0 else t - 600 }, tree = { true })
        assertTrue(changed)
        assertTrue(spent in ChangeWait.QUIET_MS..ChangeWait.CAP_MS - 1)
    }
}
