/*
 * Tallies token and call counts per bucket: each settled call becomes one UsageCounts through of,
 * and buckets are summed with plus.
 */
package com.dradedex.agent.core.usage

import com.dradedex.agent.core.model.Usage

/** Raw counters for one aggregation bucket. */
data class UsageCounts(
    val input: Long = 0,
    val output: Long = 0,
    val cached: Long = 0,
    val calls: Long = 0,
    val callsWithoutUsage: Long = 0,
) {
    /**
     * Adds each field separately, so the default UsageCounts() acts as the zero when folding many
     * buckets together.
     */
    operator fun plus(o: UsageCounts) = UsageCounts(
        input = input + o.input, output = output + o.output, cached = cached + o.cached,
        calls = calls + o.calls, callsWithoutUsage = callsWithoutUsage + o.callsWithoutUsage,
    )

    /**
     * Every result of of has calls = 1. A non-null Usage with 120 input, 30 output and 0 cached
     * tokens gives input 120, output 30, cached 0, calls 1.
     */
    companion object {
        /** One settled call's counts — a `null` [usage] is counted as `callsWithoutUsage`. */
        fun of(usage: Usage?): UsageCounts =
            if (usage == null) UsageCounts(calls = 1, callsWithoutUsage = 1)
            else UsageCounts(
                input = usage.inputTokens.toLong(), output = usage.outputTokens.toLong(),
                cached = usage.cachedInputTokens.toLong(), calls = 1,
            )
    }
}
