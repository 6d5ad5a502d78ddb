package com.dradedex.agent.cap.sandbox

/**
 * Rate gate for progress callbacks.
 *
 * Thread-safe: the check-and-set is synchronized.
 *
 * [now] is injectable; the default reads the system clock.
 */
class ProgressGate(
    private val intervalMs: Long = 1_000,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // The sentinel lets the first offer pass and avoids overflowing `t - last` on the first call.
    private var last: Long = Long.MIN_VALUE

    /** Whether a progress callback should fire now (advances the rate gate). */
    fun offer(): Boolean = synchronized(this) {
        val t = now()
        // If the clock moves backwards, offers fail until it passes `last` plus the interval
        // again.
        if (last == Long.MIN_VALUE || t - last >= intervalMs) {
            last = t
            true
        } else {
            false
        }
    }
}
