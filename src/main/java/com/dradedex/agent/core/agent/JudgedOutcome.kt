/*
 * Converts a judged outcome into a timestamped OutcomeJudged run event.
 */
package com.dradedex.agent.core.agent

/**
 * 判官给出的结局与理由（空串 = 无），以及所用的模型名（可为 null；随事件入档）。
 */
data class JudgedOutcome(val outcome: RunOutcome, val reason: String = "", val model: String? = null) {
    /**
     * Redaction runs first, so clipping applies to the already redacted reason.
     */
    fun event(atMs: Long) =
        com.dradedex.agent.core.record.RunEvent.OutcomeJudged(
            atMs,
            outcome.wire,
            com.dradedex.agent.core.record.RunEvent.clip(com.dradedex.agent.core.record.Redactor.text(reason)),
            model,
        )
}
