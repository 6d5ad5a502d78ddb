package com.dradedex.agent.ui

/**
 * How long a step took. [totalMs] is null unless both [modelMs] and
 * [toolMs] are known.
 */
data class StepTiming(
    val modelMs: Long? = null,
    val toolMs: Long? = null,
    val retryMs: Long = 0,
    val modelRole: String? = null,
) {
    /**
     * Sums model and tool time only; retryMs is excluded. Model 120 plus tool 30 gives 150.
     */
    val totalMs: Long? get() = modelMs?.let { m -> toolMs?.let { m + it } }
}
