package com.dradedex.agent.core.usage

import com.dradedex.agent.core.model.Usage
import com.dradedex.agent.core.record.RunEvent

/**
 * One run's model calls and tokens, summed as the calls settle; [event] gives the totals as the
 * run log's closing `model_calls` line.
 */
class RunUsageTally {
    private var counts = UsageCounts()

    /** Adds one settled call; a null [usage] counts as a call whose tokens were not reported. */
    @Synchronized
    fun record(usage: Usage?) {
        counts += UsageCounts.of(usage)
    }

    /** The totals so far, stamped [atMs]. */
    @Synchronized
    fun event(atMs: Long): RunEvent.ModelCalls = RunEvent.ModelCalls(
        atMs = atMs,
        calls = counts.calls.toInt(),
        unreported = counts.callsWithoutUsage.toInt(),
        inputTokens = counts.input,
        cachedTokens = counts.cached,
        outputTokens = counts.output,
    )
}
