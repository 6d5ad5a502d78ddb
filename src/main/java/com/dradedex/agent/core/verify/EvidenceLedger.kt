package com.dradedex.agent.core.verify

import com.dradedex.agent.core.observation.Observation

/**
 * The turn's evidence book: every observation with the step and time it was made, the texts the
 * agent typed and how often the user took the hands back.
 */
class EvidenceLedger {
    /** One booked observation. */
    data class Entry(val observation: Observation, val step: Int, val at: Long)

    private val entries = mutableListOf<Entry>()
    private val typed = mutableListOf<String>()

    /** Number of takeovers noted. */
    var takeovers = 0
        private set

    /**
     * Books [o] at [step] and time [at] and returns it; an observation equal to one already
     * booked adds nothing and gives null.
     */
    @Synchronized
    fun add(o: Observation, step: Int, at: Long): Observation? {
        if (entries.any { it.observation == o }) return null
        entries += Entry(o, step, at)
        return o
    }

    @Synchronized
    fun noteTyped(text: String) {
        typed += text
    }

    @Synchronized
    fun noteTakeover() {
        takeovers++
    }
}
