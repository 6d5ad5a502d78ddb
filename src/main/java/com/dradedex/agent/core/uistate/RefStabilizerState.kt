package com.dradedex.agent.core.uistate

/**
 * The state of a [RefStabilizer], as returned by [RefStabilizer.exportState] and taken back by
 * [RefStabilizer.restoreState].
 */
data class RefStabilizerState(
    val count: Int,
    val born: Map<String, Int>,
    val latest: ModelSnapshot?,
    val centers: Map<Int, Map<String, Pair<Int, Int>>>,
    val nextRef: Int = 1,
)
