/*
 * Keeps the CPU running during a task while the screen may turn off.
 */
package com.dradedex.agent.task

import android.content.Context
import android.os.PowerManager

/** Partial wake lock with a six-hour hold ceiling. */
class CpuWakeLock(context: Context) : WakeLockPort {
    companion object {
        const val LEVEL = PowerManager.PARTIAL_WAKE_LOCK
        private const val MAX_HOLD_MS = 6 * 60 * 60 * 1000L
    }

    /**
     * Not reference counted, so one release frees the lock however often acquire ran.
     */
    private val lock = context.getSystemService(PowerManager::class.java)!!
        .newWakeLock(LEVEL, "Hana:task:cpu")
        .apply { setReferenceCounted(false) }

    override fun acquire() {
        // The timeout frees the lock after six hours if release never comes.
        lock.acquire(MAX_HOLD_MS)
    }

    override fun release() {
        if (lock.isHeld) lock.release()
    }
}
