package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.cap.phone.OperatingPace

/**
 * The pace a guide sets for one [place] (an app's package or a site's host): the least gap kept
 * between two writes there, on top of the run's own pacing.
 */
data class PlacePace(val minGapMs: Long, val place: String? = null) {
    companion object {
        /** No gap of its own. */
        val NONE = PlacePace(0L)

        /**
         * The pace a guide's [pace] word gives: an [OperatingPace] name ("fast", "standard",
         * "human") or a number of milliseconds. No word, or one not understood, keeps no gap.
         */
        fun of(pace: String?, place: String? = null): PlacePace {
            val word = pace?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return NONE.copy(place = place)
            val gap = OperatingPace.entries.firstOrNull { it.name.lowercase() == word }?.pacing?.minGapMs
                ?: word.removeSuffix("ms").trim().toLongOrNull()?.coerceAtLeast(0L)
                ?: 0L
            return PlacePace(gap, place)
        }
    }
}
