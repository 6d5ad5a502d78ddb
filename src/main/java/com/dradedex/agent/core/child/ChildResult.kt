package com.dradedex.agent.core.child

/** What a finished child run hands back to the parent's spawn_agent call. */
data class ChildResult(
    val id: String,
    val phase: ChildPhase,
    val text: String,
)
