/*
 * Immutable record of one activity inside a timeline step; count defaults to one, obsIds to empty.
 */
package com.dradedex.agent.ui

data class TimelineActivity(
    val kind: String,
    val label: String,
    val target: String?,
    val effect: String?,
    val count: Int = 1,
    val obsIds: List<Int> = emptyList(),
)
