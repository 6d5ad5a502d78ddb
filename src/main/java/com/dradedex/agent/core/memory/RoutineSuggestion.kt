package com.dradedex.agent.core.memory

import kotlinx.serialization.Serializable

/**
 * One candidate routine that was detected and is offered to the user as a suggestion.
 */
@Serializable
data class RoutineSuggestion(
    val id: String,
    val title: String,
    val appSequence: List<String>,
    val occurrences: Int,
    val confidence: Double,
    val timeWindow: String? = null,
    val suggestedTrigger: String,
    val sampleGoals: List<String> = emptyList(),
    val detectedAtMs: Long,
)
