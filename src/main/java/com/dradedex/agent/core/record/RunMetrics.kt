package com.dradedex.agent.core.record

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Figures of one run, worked out from its events: how it ended, how many steps, model calls and
 * tokens it took, and how many tool calls failed.
 */
@Serializable
data class RunMetrics(
    val runId: String,
    val startedAtMs: Long,
    val endedAtMs: Long? = null,
    val outcome: String? = null,
    val failKind: String? = null,
    val judged: String? = null,
    val steps: Int = 0,
    val modelCalls: Int = 0,
    val inputTokens: Long = 0,
    val cachedTokens: Long = 0,
    val outputTokens: Long = 0,
    val toolCalls: Int = 0,
    val failedToolCalls: Int = 0,
) {
    val durationMs: Long? get() = endedAtMs?.let { it - startedAtMs }

    companion object {
        /** Null for a run with no events. */
        fun of(events: List<RunEvent>, runId: String): RunMetrics? {
            if (events.isEmpty()) return null
            val replies = events.filterIsInstance<RunEvent.ModelReply>()
            val results = events.filterIsInstance<RunEvent.ToolResult>()
            val ended = events.filterIsInstance<RunEvent.TaskEnded>().lastOrNull()
            val steps = (replies.map { it.step } + results.map { it.step }).maxOrNull() ?: 0
            return RunMetrics(
                runId = runId,
                startedAtMs = events.filterIsInstance<RunEvent.TaskStarted>().firstOrNull()?.atMs ?: events.first().atMs,
                endedAtMs = ended?.atMs,
                outcome = ended?.outcome,
                failKind = ended?.takeIf { it.outcome != "succeeded" }?.kind,
                judged = events.filterIsInstance<RunEvent.OutcomeJudged>().lastOrNull()?.outcome,
                steps = steps,
                modelCalls = replies.size,
                inputTokens = replies.sumOf { (it.inputTokens ?: 0).toLong() },
                cachedTokens = replies.sumOf { (it.cachedTokens ?: 0).toLong() },
                outputTokens = replies.sumOf { (it.outputTokens ?: 0).toLong() },
                toolCalls = results.size,
                failedToolCalls = results.count { failed(it.resultJson) },
            )
        }

        private fun failed(resultJson: String): Boolean = runCatching {
            Json.parseToJsonElement(resultJson).jsonObject["ok"]?.jsonPrimitive?.booleanOrNull == false
        }.getOrDefault(false)
    }
}
