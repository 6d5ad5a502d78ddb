package com.dradedex.agent.cap.phone.a11y

import com.dradedex.agent.cap.phone.display.FrameMath

/**
 * Settle barrier. Waits until a frame different from the one current when the wait began is
 * observed and held stable while the accessibility tree is quiet, or until the cap expires.
 * An accessibility-tree change once the quiet window has passed also settles.
 */
object ChangeWait {

    /** Upper bound on the whole wait. */
    const val CAP_MS: Long = 2_500
    /**
     * Time since the last content-change event after which the tree counts as quiet.
     */
    const val QUIET_MS: Long = 400
    /** Interval between frame checks. */
    const val POLL_MS: Long = 150
    /**
     * Floor on computed sleeps, so a nearly elapsed quiet window still yields a real pause.
     */
    private const val MIN_SLEEP_MS: Long = 10

    /**
     * @param frame signature of the current frame, or null if it could not be taken
     * @param quietForMs ms since the last accessibility content-change event
     * @param treeChanged true when the accessibility tree has changed
     * @param beforeFrame baseline frame taken before the wait; only a frame that differs from it counts
     * @return true when a frame different from [beforeFrame] is observed and held stable, or the tree
     *         changed; at the cap, whether any change was seen
     */
    suspend fun awaitStableChange(
        now: () -> Long,
        sleep: suspend (Long) -> Unit,
        frame: () -> IntArray?,
        quietForMs: () -> Long,
        treeChanged: () -> Boolean,
        beforeFrame: IntArray?,
        capMs: Long = CAP_MS,
        quietMs: Long = QUIET_MS,
        pollMs: Long = POLL_MS,
    ): Boolean {
        val deadline = now() + capMs
        var last = frame()
        var lastQuiet = quietForMs()
        // Checked before any sleep, so a tree change already past the quiet window returns at
        // once.
        if (lastQuiet >= quietMs && treeChanged()) return true
        val lastStable = beforeFrame != null && last != null && !FrameMath.differs(beforeFrame, last) ||
            (beforeFrame == null && last == null)
        if (lastQuiet >= quietMs && lastStable && FrameMath.differs(beforeFrame, last)) return true
        var pollDelay = pollMs
        // Wake when the quiet window ends: QUIET_MS 400 and lastQuiet 320 give min(150, 80) = 80
        // ms.
        if (lastQuiet < quietMs) pollDelay = minOf(pollMs, quietMs - lastQuiet).coerceAtLeast(MIN_SLEEP_MS)
        // Never sleeps past the deadline; once it has passed, sleeps 0.
        sleep(minOf(pollDelay, (deadline - now()).coerceAtLeast(0L)))
        while (true) {
            val current = frame()
            val quiet = quietForMs()
            if (quiet >= quietMs && treeChanged()) return true
            // Stable means two consecutive polls agree, or both failed to capture.
            val stable = last != null && current != null && !FrameMath.differs(last, current) ||
                (last == null && current == null)
            val pixelsChanged = FrameMath.differs(beforeFrame, current)
            if (quiet >= quietMs && stable && pixelsChanged) return true // settled on something new
            // Checked after the settle tests, so a poll at the cap can still settle as true.
            if (now() >= deadline) return pixelsChanged || treeChanged() // cap reached: report any change seen
            lastQuiet = quiet
            last = current
            pollDelay = pollMs
            if (lastQuiet < quietMs) pollDelay = minOf(pollMs, quietMs - lastQuiet).coerceAtLeast(MIN_SLEEP_MS)
            sleep(minOf(pollDelay, (deadline - now()).coerceAtLeast(0L)))
        }
    }
}
