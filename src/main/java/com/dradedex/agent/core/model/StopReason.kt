package com.dradedex.agent.core.model

/** Why the model stopped, in a provider-neutral set. */
enum class StopReason {
    EndTurn,
    ToolUse,
    MaxTokens,
    /**
     * Catch-all for stop causes not mapped to the other values.
     */
    Other,
}
