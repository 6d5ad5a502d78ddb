package com.dradedex.agent.core.model

/**
 * Interleave-safe stream for one request. Chunks for several content blocks may
 * arrive intermixed. For user display, the first index to produce text wins,
 * and output from all others is discarded.
 */
internal class StreamMux(private val downstream: (String) -> Unit) {
    @Volatile private var owner = -1

    fun forChannel(index: Int): (String) -> Unit = { text ->
        if (text.isNotEmpty()) {
            if (owner == -1) {
                // The re-check under the lock stops two racing channels from both claiming
                // ownership.
                synchronized(this) { if (owner == -1) owner = index }
            }
            if (owner == index) downstream(text)
        }
    }
}
