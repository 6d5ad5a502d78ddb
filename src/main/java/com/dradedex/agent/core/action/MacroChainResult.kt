package com.dradedex.agent.core.action

import kotlinx.serialization.Serializable

/**
 * Result of executing a macro step chain.
 */
@Serializable
data class MacroChainResult(
    /** Number of steps that completed. */
    val completedSteps: Int,
    /** Total number of steps in the chain. */
    val totalSteps: Int,
    /** Whether the chain succeeded. */
    val success: Boolean,
    /** Index of the step where the chain stopped, if any. */
    val failedStepIndex: Int? = null,
    /** Optional failure description. */
    val failureReason: String? = null,
    /** Marks that this result was produced by a short-circuit path. */
    val shortCircuited: Boolean = false,
    /** Whether a failed chain asked for one back step to undo what it did. */
    val undoBack: Boolean = false,
)
