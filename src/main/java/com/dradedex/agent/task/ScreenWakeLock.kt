package com.dradedex.agent.task

import android.content.Context
import android.os.PowerManager

/**
 * Wake lock that keeps the screen on, dimmed, while a task runs.
 */
class ScreenWakeLock(context: Context) : WakeLockPort {

    /**
     * Built once per instance, so acquire and release always act on the same lock.
     */
    private val lock =
        context
            .getSystemService(PowerManager::class.java)!!
            .newWakeLock(LEVEL, "Hana:task:screen")
            // Not reference counted: one release frees the lock however often
            // it was acquired.
            .apply { setReferenceCounted(false) }

    override fun acquire() {
        // Timed, so a lock that is never released still expires.
        lock.acquire(MAX_HOLD_MS)
    }

    override fun release() {
        // Only releases a lock that is held.
        if (lock.isHeld) lock.release()
    }

    /**
     * MAX_HOLD_MS is 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    companion object {
        /** Keeps the screen on, dimmed. */
        @Suppress("DEPRECATION")
        const val LEVEL = PowerManager.SCREEN_DIM_WAKE_LOCK

        /** Upper bound on how long one acquire holds the lock (six hours). */
        private const val MAX_HOLD_MS = 6 * 60 * 60 * 1000L
    }
}
