package com.dradedex.agent.core.usage

/**
 * Per-turn execution limits — each one OPTIONAL (null = unlimited on that axis).
 *
 * [warnRatio] must lie in `0.0..1.0`; [hardRatio] must be at least [warnRatio] and above zero.
 */
data class TaskBudget(
    val maxTokens: Long? = null,
    val maxCostUsd: Double? = null,
    val maxWallTimeMs: Long? = null,
    val maxExternalCalls: Int? = null,
    val warnRatio: Double = DEFAULT_WARN_RATIO,
    val hardRatio: Double = DEFAULT_HARD_RATIO,
) {
    init {
        maxTokens?.let { require(it > 0) { "maxTokens must be > 0" } }
        maxCostUsd?.let { require(it > 0.0) { "maxCostUsd must be > 0" } }
        maxWallTimeMs?.let { require(it > 0) { "maxWallTimeMs must be > 0" } }
        maxExternalCalls?.let { require(it > 0) { "maxExternalCalls must be > 0" } }
        require(warnRatio in 0.0..1.0) { "warnRatio must be in 0.0..1.0" }
        // The second check matters because warnRatio may be 0.0; without it, a hardRatio of 0.0
        // would pass. Values above 1.0 are accepted.
        require(hardRatio >= warnRatio && hardRatio > 0.0) { "hardRatio must be >= warnRatio and > 0" }
    }

    /**
     * Only the four limits count here; the ratios always have values and never make a budget
     * limited.
     */
    val isUnlimited: Boolean
        get() = maxTokens == null && maxCostUsd == null &&
            maxWallTimeMs == null && maxExternalCalls == null

    companion object {
        const val DEFAULT_WARN_RATIO = 0.8
        const val DEFAULT_HARD_RATIO = 1.0

        val UNLIMITED = TaskBudget()
    }
}
