package com.dradedex.agent.cap.phone.setup

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/** A deadline [windowMs] after the last [extend], read from [clock]. */
class SlidingDeadline(private val windowMs: Long, private val clock: () -> Long) {
    @Volatile
    private var until = Long.MIN_VALUE

    fun extend() {
        until = clock() + windowMs
    }

    /** Waits for [job]; true when it finished before the deadline, which may move while waiting. */
    suspend fun await(job: Job): Boolean {
        while (true) {
            val now = clock()
            val end = until
            if (end <= now) return job.isCompleted
            if (withTimeoutOrNull(end - now) { job.join() } != null) return true
        }
    }
}
