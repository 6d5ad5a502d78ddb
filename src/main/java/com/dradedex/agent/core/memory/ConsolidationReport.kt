/*
 * Plain immutable data record of a consolidation's counts, detected routines, markdown length and
 * completion time.
 */
package com.dradedex.agent.core.memory

data class ConsolidationReport(
    val deduplicatedCount: Int,
    val routinesDetected: List<RoutineSuggestion>,
    val markdownLength: Int,
    val completedAtMs: Long,
)
