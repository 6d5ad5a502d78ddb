package com.dradedex.agent.task

/**
 * Shares one wake lock among several callers: it is held while any lease
 * holds it, and released when the last one lets go.
 */
class SharedWakeLock(private val lock: WakeLockPort) {
    /**
     * Number of leases now holding. It is read and changed only under this object's monitor, which
     * every lease locks.
     */
    private var count = 0

    /**
     * One caller's handle. Its acquire and release are idempotent, so one
     * lease is never counted twice and cannot release the lock out from under
     * another lease.
     */
    fun lease(): WakeLockPort = object : WakeLockPort {
        private var held = false

        override fun acquire() {
            synchronized(this@SharedWakeLock) {
                if (held) return
                held = true
                // Only the first holder acquires the underlying lock, and only the last release
                // frees it.
                if (count++ == 0) lock.acquire()
            }
        }

        override fun release() {
            synchronized(this@SharedWakeLock) {
                if (!held) return
                held = false
                if (--count == 0) lock.release()
            }
        }
    }
}
