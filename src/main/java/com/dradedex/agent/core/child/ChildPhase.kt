package com.dradedex.agent.core.child

import kotlinx.serialization.Serializable

/**
 * Where a forked child's result currently stands.
 */
@Serializable
enum class ChildPhase {
    /**
     * Saved before the loop starts, then replaced by a final phase.
     */
    Running,
    Completed,
    Interrupted,
    /** The owner run the result reports to is gone. */
    Unknown,
}
