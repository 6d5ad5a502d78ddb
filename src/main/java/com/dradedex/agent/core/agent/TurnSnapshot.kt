package com.dradedex.agent.core.agent

/**
 * What one step's notices read. The position is 1-indexed; the progress check counts the steps
 * ALREADY DONE (position minus one).
 */
data class TurnSnapshot(
    val step: Int,
    val maxSteps: Int,
)
