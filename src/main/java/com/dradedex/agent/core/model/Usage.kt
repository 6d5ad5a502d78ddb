package com.dradedex.agent.core.model

/** Token accounting. */
data class Usage(
    val inputTokens: Int,
    val outputTokens: Int,
    val cachedInputTokens: Int = 0,
    val reasoningTokens: Int = 0,
)
