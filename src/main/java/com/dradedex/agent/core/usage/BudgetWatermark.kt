/*
 * Sorts a budget snapshot into one of three levels: normal, warning or exceeded. Each level
 * carries the snapshot, and the warning and exceeded levels also carry the affected dimensions and
 * the largest ratio.
 */
package com.dradedex.agent.core.usage

/**
 * 预算水位级别。
 */
sealed interface BudgetWatermark {
    /**
     * Every level exposes the full snapshot, so callers can read the counters without matching on
     * the level.
     */
    val snapshot: BudgetSnapshot

    /** 正常水位。 */
    data class Normal(override val snapshot: BudgetSnapshot) : BudgetWatermark

    /** WARN 水位。 */
    data class Warning(
        override val snapshot: BudgetSnapshot,
        val dimensions: Set<BudgetDimension>,
        val maxRatio: Double,
        /** 是否应 suggest_light_downgrade。 */
        val suggestLightDowngrade: Boolean = true
    ) : BudgetWatermark

    /** EXCEEDED 水位。 */
    data class Exceeded(
        override val snapshot: BudgetSnapshot,
        val dimensions: Set<BudgetDimension>,
        val maxRatio: Double
    ) : BudgetWatermark
}
