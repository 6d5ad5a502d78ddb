package com.dradedex.agent.core.route

import com.dradedex.agent.core.action.MacroStep
import kotlinx.serialization.Serializable

/**
 * Represents a directed action mapping between two specific page states.
 */
@Serializable
data class RouteGraphEdge(
    val edgeId: String,
    val fromNodeId: String,
    val toNodeId: String,
    val action: MacroStep,
    // True if this edge represents a recovery trajectory
    val isRecoveryBranch: Boolean = false,
    val weight: Float = 1.0f
)
