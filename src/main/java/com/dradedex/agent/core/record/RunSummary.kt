package com.dradedex.agent.core.record

import kotlinx.serialization.Serializable

/**
 * A run's `run.json`: what the run list and the timeline header show without reading the log.
 * [with] folds one more event into it.
 */
@Serializable
data class RunSummary(
    val id: String,
    val goal: String,
    val startedAtMs: Long,
    val endedAtMs: Long? = null,
    val model: String? = null,
    val outcome: String? = null,
    val judged: String? = null,
    val verdict: String? = null,
    val criteria: List<String> = emptyList(),
    val steps: Int = 0,
    val events: Int = 0,
) {
    fun with(e: RunEvent): RunSummary {
        val counted = copy(events = events + 1)
        return when (e) {
            is RunEvent.TaskStarted -> counted.copy(model = e.model ?: model, goal = goal.ifEmpty { e.goal })
            is RunEvent.TaskEnded -> counted.copy(endedAtMs = e.atMs, outcome = e.outcome)
            is RunEvent.OutcomeJudged -> counted.copy(judged = e.outcome)
            is RunEvent.Verifier -> counted.copy(verdict = e.verdict)
            is RunEvent.Criteria -> counted.copy(criteria = e.criteria)
            is RunEvent.ModelReply -> counted.copy(steps = maxOf(steps, e.step), model = model ?: e.model)
            is RunEvent.ToolResult -> counted.copy(steps = maxOf(steps, e.step))
            else -> counted
        }
    }
}
