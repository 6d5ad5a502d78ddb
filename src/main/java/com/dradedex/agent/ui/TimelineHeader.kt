package com.dradedex.agent.ui

import com.dradedex.agent.core.record.RunMetrics

/**
 * duration and metrics can be null, so callers must handle their absence; running defaults to
 * false.
 */
data class TimelineHeader(
    val goal: String,
    val criteria: List<String>,
    val outcome: String,
    val running: Boolean = false,
    val verdict: String,
    val duration: String?,
    val modelCalls: Int,
    val usedMemory: List<String> = emptyList(),
    val metrics: RunMetrics? = null,
    // Model id of the run; null when not known.
    val modelName: String? = null,
    // True for a collaborative run.
    val collaborative: Boolean = false,
)
