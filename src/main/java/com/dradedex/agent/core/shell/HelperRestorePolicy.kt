package com.dradedex.agent.core.shell

/**
 * Retry rules for restoring the helper: whether a restore may proceed now, and the
 * standing report. Pure rules; the caller supplies the clock and performs the restore.
 */
class HelperRestorePolicy(
    private val maxAttempts: Int = MAX_ATTEMPTS,
    private val windowMs: Long = WINDOW_MS,
) {
    enum class Decision { Restore, NotWanted, AppBack, BackedOff }

    private val attempts = ArrayDeque<Long>()
    /**
     * Zero means it never happened, and HelperRestoreReport.empty depends on that.
     */
    private var lastRestoredAt = 0L
    private var gaveUpAt = 0L

    /** Ask before restoring. A Restore decision records the attempt. */
    @Synchronized
    fun decide(wish: RestoreWish, appBack: Boolean, now: Long): Decision {
        // Checked before wish and pruning, so AppBack and NotWanted never record an attempt or a
        // give-up.
        if (appBack) return Decision.AppBack
        if (!wish.revive) return Decision.NotWanted
        prune(now)
        // A give-up updates gaveUpAt but records no attempt, so the window can reopen. With the
        // defaults, attempts at 0, 1 and 2 minutes block a fourth at 5 minutes, and the next call
        // at 10 minutes or later may restore.
        if (attempts.size >= maxAttempts) {
            gaveUpAt = now
            return Decision.BackedOff
        }
        attempts.addLast(now)
        lastRestoredAt = now
        return Decision.Restore
    }

    /** The standing report, pruned first so old attempts are not counted. */
    @Synchronized
    fun report(now: Long): HelperRestoreReport {
        prune(now)
        return HelperRestoreReport(lastRestoredAt, attempts.size, gaveUpAt)
    }

    // Drops attempts outside the window, and any recorded after [now].
    private fun prune(now: Long) {
        // Assumes the oldest attempt is at the head. An attempt exactly windowMs old no longer
        // counts, and entries after now, from a clock that went back, are dropped.
        while (attempts.isNotEmpty() && (now - attempts.first() >= windowMs || now < attempts.first())) attempts.removeFirst()
    }

    companion object {
        /** Grace period for a restore, in milliseconds. */
        const val GRACE_MS = 8_000L

        /** Restore attempts allowed within [WINDOW_MS]. */
        const val MAX_ATTEMPTS = 3

        /** Ten minutes. */
        const val WINDOW_MS = 600_000L
    }
}
