package com.dradedex.agent.core.usage

/** A measured axis of a task budget. */
enum class BudgetDimension(val key: String) {
    /**
     * Keys are the labels used in warning notices.
     */
    Tokens("tokens"),
    CostUsd("costUsd"),
    WallTimeMs("wallTimeMs"),
    ExternalCalls("externalCalls"),
}
