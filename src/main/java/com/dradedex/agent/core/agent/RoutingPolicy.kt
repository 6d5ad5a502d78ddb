package com.dradedex.agent.core.agent

/** The routing decision for one step. */
data class RoutingPolicy(
    /** Max tool calls to run concurrently in one batch. */
    val maxConcurrency: Int,
    /** Prefer a faster/cheaper model for this step. */
    val preferLightweightModel: Boolean,
    /** Allow a heavy on-device VLM this step. */
    val allowHeavyLocalVlm: Boolean,
    /** How many consecutive quick steps are allowed before deliberation is required again. */
    val maxConsecutiveLightSteps: Int,
    /** Human-readable reason for the decision. */
    val reason: String,
)
