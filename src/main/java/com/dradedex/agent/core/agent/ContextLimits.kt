/*
 * Derives token thresholds for a model's context window: the usable space left after an output
 * reserve, a safety margin, the compaction trigger and the post-compaction target.
 */
package com.dradedex.agent.core.agent

import kotlin.math.min

class ContextLimits private constructor(
    val window: Int,
    val usable: Int,
    val trigger: Int,
    val margin: Int,
    val target: Int,
    val minTrigger: Int,
) {
    companion object {
        const val MAX_OUTPUT_RESERVE = 20_000
        const val MARGIN_TOKENS = 13_000
        const val MIN_OVERRIDE_TRIGGER = 32_000
        const val MIN_TRIGGER_SHARE = 0.5
        const val AFTER_COMPACTION = 0.5

        fun of(
            window: Int,
            triggerOverride: Int? = null,
            allowLowOverride: Boolean = false,
        ): ContextLimits {
            val w = window.coerceAtLeast(0)
            val usable = w - min(MAX_OUTPUT_RESERVE, w / 4)
            val margin = min(MARGIN_TOKENS, usable / 4)
            val minTrigger = min((w * MIN_TRIGGER_SHARE).toInt(), usable)
            // With allowLowOverride, an override may drop to min(minTrigger, 32000) instead of
            // stopping at minTrigger.
            val floor = if (allowLowOverride) min(minTrigger, min(MIN_OVERRIDE_TRIGGER, usable)) else minTrigger
            val trigger = when (triggerOverride) {
                // For example, a 128000 window gives usable 108000, margin 13000, minTrigger
                // 64000, trigger 95000, and a target of min(54000, 82000) = 54000.
                null -> (usable - margin).coerceIn(minTrigger, usable)
                else -> triggerOverride.coerceIn(floor, usable)
            }
            val target = min((usable * AFTER_COMPACTION).toInt(), trigger - margin).coerceAtLeast(0)
            return ContextLimits(w, usable, trigger, margin, target, minTrigger)
        }
    }
}
