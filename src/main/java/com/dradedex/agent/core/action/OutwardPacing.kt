package com.dradedex.agent.core.action

import java.util.concurrent.ConcurrentHashMap

/**
 * Spaces outward actions (messages, posts, shares) per site: after one is done on a site, the next
 * on that site waits until [spacingMs] has passed.
 */
class OutwardPacing(private val spacingMs: Long) {
    private val lastDone = ConcurrentHashMap<String, Long>()

    /** Milliseconds still to wait at [now] before the next outward action on [site]; zero or less means none. */
    fun waitBefore(site: String, now: Long): Long {
        if (spacingMs <= 0L) return 0L
        val last = lastDone[site] ?: return 0L
        return last + spacingMs - now
    }

    /** Marks an outward action on [site] as finished at [now]. */
    fun noteDone(site: String, now: Long) {
        if (spacingMs > 0L) lastDone[site] = now
    }

    companion object {
        /** No spacing at all. */
        val off: OutwardPacing = OutwardPacing(0L)
    }
}
