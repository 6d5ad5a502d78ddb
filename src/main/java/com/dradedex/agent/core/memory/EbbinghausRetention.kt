package com.dradedex.agent.core.memory

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * The retention formula:
 * retention = e^(-(Δdays / strength)), floored at [MIN_RETENTION].
 * Each reinforcement makes the next fall slower:
 *   S_new = min(S_current + 1 + (Δdays >= 1 ? 0.5 · ln(Δdays + 1) : 0), MAX_STRENGTH)
 *
 * Closed-form math over timestamps only.
 */
object EbbinghausRetention {
    const val DEFAULT_STRENGTH = 1.0
    const val MIN_STRENGTH = 0.25 // lower bound for strength
    const val MAX_STRENGTH = 365.0 // upper bound for strength
    const val MIN_RETENTION = 0.3 // retention never falls below this
    const val MILLIS_PER_DAY = 86_400_000.0

    private const val BASE_REINFORCE_STEP = 1.0
    private const val SPACING_BONUS_FACTOR = 0.5
    private const val PINNED_ARCHIVE_SHIELD = 1000.0

    fun retention(lastTimeMs: Long, nowMs: Long, strength: Double): Double {
        // The floor keeps zero or negative strength from dividing by zero or flipping the sign.
        val s = strength.coerceAtLeast(MIN_STRENGTH)
        // A last time later than now counts as zero days, giving retention 1.0.
        val elapsedDays = ((nowMs - lastTimeMs).coerceAtLeast(0L)) / MILLIS_PER_DAY
        // Example: 2 days at strength 1 gives e^-2 ≈ 0.135, raised to 0.3.
        return max(MIN_RETENTION, exp(-elapsedDays / s))
    }

    fun reinforce(currentStrength: Double, lastTimeMs: Long?, nowMs: Long): Double {
        val s = currentStrength.coerceAtLeast(MIN_STRENGTH)
        // With no previous time, there is no spacing bonus and only +1.
        val elapsedDays = lastTimeMs?.let { ((nowMs - it).coerceAtLeast(0L)) / MILLIS_PER_DAY } ?: 0.0
        var s_new = s + BASE_REINFORCE_STEP
        if (elapsedDays >= 1.0) {
            // Example: strength 1 after 3 days becomes 1 + 1 + 0.5·ln 4 ≈ 2.69.
            s_new += SPACING_BONUS_FACTOR * ln(elapsedDays + 1)
        }
        s_new = min(s_new, MAX_STRENGTH)
        return s_new
    }

    /**
     * What earns an archive slot: live retention × frequency (`accessCount + useCount`),
     * plus a large bonus for pinned items. Higher = keep longer.
     */
    fun archivalScore(
        lastTimeMs: Long,
        nowMs: Long,
        strength: Double,
        accessCount: Int,
        useCount: Int = 0,
        pinned: Boolean = false,
    ): Double {
        val r = retention(lastTimeMs, nowMs, strength)
        val freq = ln(1.0 + (accessCount + useCount).coerceAtLeast(0))
        // Unpinned scores stay below about 23, because retention ≤ 1 and freq ≤ ln(1 +
        // Int.MAX_VALUE). So any pinned item outranks every unpinned one.
        return r * (1.0 + freq) + (if (pinned) PINNED_ARCHIVE_SHIELD else 0.0)
    }
}
