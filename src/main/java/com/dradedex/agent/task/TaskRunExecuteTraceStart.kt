/*
 * Starts a detailed trace under the run's id and passes the optional ticket unchanged to
 * DetailedTraces.start.
 */
package com.dradedex.agent.task

import com.dradedex.agent.core.trace.RunTrace
import com.dradedex.agent.record.DetailedTraces
import com.dradedex.agent.record.RunHandle

internal suspend fun startTrace(
    traces: DetailedTraces,
    traceTicket: Long?,
    run: RunHandle,
): RunTrace = traces.start(traceTicket, run.runId)
