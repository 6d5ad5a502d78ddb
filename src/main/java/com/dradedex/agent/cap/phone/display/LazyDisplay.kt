package com.dradedex.agent.cap.phone.display

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A run's virtual display, made by [make] on its first [get] and kept from then on; [current] is
 * null until then.
 */
class LazyDisplay(private val make: suspend () -> AgentDisplay) {
    private val lock = Mutex()

    @Volatile
    var current: AgentDisplay? = null
        private set

    suspend fun get(): AgentDisplay = current ?: lock.withLock { current ?: make().also { current = it } }
}
