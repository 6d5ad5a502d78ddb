package com.dradedex.agent.core.route

import com.dradedex.agent.core.replay.Anchors
import kotlinx.serialization.Serializable

/**
 * Represents a page state in the routing graph.
 */
@Serializable
data class RouteGraphNode(
    val nodeId: String,
    val pageSignature: String,
    val anchors: Anchors? = null,
    val isTerminal: Boolean = false
)
