package com.dradedex.agent.core.agent

/** Why a run didn't reach an answer. */
enum class FailKind {
    /** Bail with no specific cause. */
    GaveUp,
    /** The model's own output broke down. */
    Model,
    Guard,
    StepLimit,
    /** Phone environment not ready. */
    Environment,
}
