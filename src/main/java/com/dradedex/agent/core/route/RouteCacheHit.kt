/*
 * Bundles a cached route graph match, its similarity and exact-match flag.
 */
package com.dradedex.agent.core.route

data class RouteCacheHit(
    val graph: RouteGraph,
    val targetNode: RouteGraphNode?,
    val similarity: Double,
    val matchedIntent: String,
    val exactMatch: Boolean
)
