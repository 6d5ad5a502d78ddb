package com.dradedex.agent.core.replay

import kotlinx.serialization.Serializable

/**
 * A recorded multi-step route: its goal [template], the [packages] and
 * [appVersions] it was recorded against, its [steps], and replay counters.
 */
@Serializable
data class Route(
    val id: String,
    val template: String,
    val slots: Int,
    val packages: List<String>,
    val appVersions: Map<String, String>,
    val steps: List<RouteStep>,
    val successes: Int = 0,
    val consecutiveMisses: Int = 0,
    val missStep: Int? = null,
    val disabled: Boolean = false,
    val lastUsedMs: Long,
)
