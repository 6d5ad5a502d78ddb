/*
 * Holds one step record (a number, tool, action and optional note) for kotlinx serialization.
 */
package com.dradedex.agent.core.memory

import kotlinx.serialization.Serializable

/**
 * Because note defaults to null, input without a note still decodes.
 */
@Serializable
data class TaskMemoryStep(
    val step: Int,
    val tool: String,
    val action: String,
    val note: String? = null,
)
