package com.dradedex.agent.core.replay

import kotlinx.serialization.Serializable

/**
 * One recorded step of a [Route]: the [tool] called with its [argsJson] (slot values as {N}),
 * the widget it acted on ([target], when it acted on one), and the screen anchors seen before
 * and after it.
 */
@Serializable
data class RouteStep(
    val tool: String,
    val argsJson: String,
    val target: Selector? = null,
    val before: Anchors = Anchors(null, emptyList()),
    val after: Anchors = Anchors(null, emptyList()),
)
