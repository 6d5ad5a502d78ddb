/*
 * Serializable bundle of cached UI experience entries and route graph entries, carrying a version
 * number that defaults to 1.
 */
package com.dradedex.agent.core.route

import com.dradedex.agent.core.experience.UiExperienceEntry
import kotlinx.serialization.Serializable

@Serializable
data class SemanticRouteCacheSnapshot(
    val version: Int = 1,
    val experiences: List<UiExperienceEntry> = emptyList(),
    val routeGraphs: List<CachedRouteGraphEntry> = emptyList()
)
