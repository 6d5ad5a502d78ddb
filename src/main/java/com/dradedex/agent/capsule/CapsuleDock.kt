package com.dradedex.agent.capsule

/**
 * Where the capsule is docked: which edge, and how far down that edge (the [CapsuleDocking]
 * fraction).
 */
internal data class CapsuleDock(
    val side: DockSide = DockSide.Right,
    val fraction: Float = 0f,
)
