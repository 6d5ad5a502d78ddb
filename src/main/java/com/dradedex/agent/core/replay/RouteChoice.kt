package com.dradedex.agent.core.replay

/** 路线及其槽值。 */
data class RouteChoice(val route: Route, val slots: List<String>)
