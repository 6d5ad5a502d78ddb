package com.dradedex.agent.core.agent

/** The routing decision for one step. */
data class RoutingPolicy(
    /** Max tool calls to run concurrently in one batch. */
    val maxConcurrency: Int,
    /** Prefer a faster/cheaper model for this step. */
    val preferLightweightModel: Boolean,
    /** Suggest checkpoints this step (off when critical or in power-save mode). */
    val suggestCheckPoints: Boolean,
    /** How many consecutive quick steps are allowed before deliberation is required again. */
    val maxConsecutiveLightSteps: Int,
    /** Human-readable reason for the decision. */
    val reason: String,
)
