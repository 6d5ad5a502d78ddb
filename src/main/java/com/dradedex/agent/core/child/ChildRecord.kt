package com.dradedex.agent.core.child

import kotlinx.serialization.Serializable

/** The stored state of one forked child run under its owner run [parent]. */
@Serializable
data class ChildRecord(
    val id: String,
    val parent: String,
    val phase: ChildPhase,
    val result: String?,
    val updatedAt: Long,
)
