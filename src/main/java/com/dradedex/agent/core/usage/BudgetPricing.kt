package com.dradedex.agent.core.usage

import com.dradedex.agent.core.model.Usage

/**
 * Per-million-token USD rates used to estimate cost for cost budgets.
 * Defaults of zero mean “unknown price” (token/call budgets still apply).
 */
data class BudgetPricing(
    val inputPerMillionUsd: Double = 0.0,
    val outputPerMillionUsd: Double = 0.0,
    val cachedPerMillionUsd: Double = 0.0,
) {
    init {
        require(
            inputPerMillionUsd >= 0.0 &&
                outputPerMillionUsd >= 0.0 &&
                cachedPerMillionUsd >= 0.0,
        ) { "pricing rates must be non-negative" }
    }

    fun estimateCostUsd(usage: Usage): Double {
        val cached = usage.cachedInputTokens.toLong()
        // Cached tokens are assumed to be included in inputTokens, so they are priced at the
        // cached rate and removed from the input. Example: 1,000 input tokens with 400 cached, at
        // rates of 3 and 1, gives (600·3 + 400·1) / 1e6 = 0.0022 USD.
        val uncachedIn = (usage.inputTokens.toLong() - cached).coerceAtLeast(0L)
        return (
            uncachedIn * inputPerMillionUsd +
                cached * cachedPerMillionUsd +
                usage.outputTokens * outputPerMillionUsd
            ) / 1_000_000.0
    }
}
