/*
 * Builds the exception for a crossed hard budget limit, with a message that lists each exceeded
 * dimension as used/max; BudgetBreaker.warningNotice reuses the same message text.
 */
package com.dradedex.agent.core.usage

/**
 * Thrown by [BudgetBreaker.checkOrThrow] when a hard budget limit is reached.
 */
class BudgetExceeded(
    val dimensions: Set<BudgetDimension>,
    val snapshot: BudgetSnapshot,
    message: String = formatMessage(dimensions, snapshot),
) : IllegalStateException(message) {

    companion object {
        internal fun formatMessage(
            dimensions: Set<BudgetDimension>,
            s: BudgetSnapshot,
        ): String = buildString {
            append("Task budget exceeded (")
            // Joins in the set's iteration order, e.g. "Task budget exceeded (tokens=1200/1000,
            // externalCalls=5/5)".
            append(dimensions.joinToString(", ") { d ->
                when (d) {
                    BudgetDimension.Tokens -> "tokens=${s.tokensUsed}/${s.budget.maxTokens}"
                    // Cost always shows six decimals, so 0.0123 prints as 0.012300.
                    BudgetDimension.CostUsd -> "costUsd=${"%.6f".format(s.costUsd)}/${s.budget.maxCostUsd}"
                    BudgetDimension.WallTimeMs -> "wallTimeMs=${s.wallTimeMs}/${s.budget.maxWallTimeMs}"
                    BudgetDimension.ExternalCalls -> "externalCalls=${s.externalCalls}/${s.budget.maxExternalCalls}"
                }
            })
            append(")")
        }
    }
}
