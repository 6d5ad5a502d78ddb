/*
 * Holds a serializable RouteGraph together with its cache metadata: app, entry node, aliases, hit
 * count and timestamps.
 */
package com.dradedex.agent.core.route

import kotlinx.serialization.Serializable

/**
 * Defaults chain: entryNodeId falls back to graph.initialNodeId, hitCount starts at 1, and both
 * timestamps share one currentTimeMillis reading.
 */
@Serializable
data class CachedRouteGraphEntry(
    val graph: RouteGraph,
    val appId: String? = null,
    val entryNodeId: String = graph.initialNodeId,
    val intentAliases: List<String> = emptyList(),
    val hitCount: Int = 1,
    val lastVerifiedTimestamp: Long = System.currentTimeMillis(),
    val lastAccessedTimestamp: Long = lastVerifiedTimestamp
)
