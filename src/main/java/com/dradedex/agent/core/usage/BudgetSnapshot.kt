/*
 * Holds one reading of a task's usage counters together with its budget, the per-dimension ratios
 * and the sets of WARN and EXCEEDED dimensions; both flags are derived from those sets each time
 * they are read.
 */
package com.dradedex.agent.core.usage

/**
 * 预算快照。
 */
data class BudgetSnapshot(
    val tokensUsed: Long,
    val inputTokens: Long,
    val outputTokens: Long,
    val cachedTokens: Long,
    val costUsd: Double,
    val wallTimeMs: Long,
    val externalCalls: Int,
    /** 任务级预算上限。 */
    val budget: TaskBudget,
    /** 各维度 used/budget 比率。 */
    val ratios: Map<BudgetDimension, Double>,
    /** 最大比率。 */
    val maxRatio: Double,
    /** WARN 维度列表。 */
    val warnDimensions: Set<BudgetDimension>,
    /** EXCEEDED 维度列表。 */
    val exceededDimensions: Set<BudgetDimension>
) {
    /** 是否应 suggest_light_downgrade（有 WARN/EXCEEDED 维度时）。 */
    val suggestLightDowngrade: Boolean
        get() = warnDimensions.isNotEmpty() || exceededDimensions.isNotEmpty()

    /**
     * True only when some dimension is EXCEEDED. A snapshot with only WARN dimensions gives false
     * here but true for suggestLightDowngrade.
     */
    val exceeded: Boolean
        get() = exceededDimensions.isNotEmpty()
}
