package com.dradedex.agent.task

/** Holds a CPU lock and an optional screen lock together. */
class CombinedTaskWakeLock(
    private val cpuLock: WakeLockPort,
    private val screenLock: WakeLockPort? = null,
) : WakeLockPort {
    override fun acquire() {
        // CPU lock first; if it throws, the screen lock is not taken.
        cpuLock.acquire()
        screenLock?.acquire()
    }

    override fun release() {
        cpuLock.release()
        screenLock?.release()
    }
}
