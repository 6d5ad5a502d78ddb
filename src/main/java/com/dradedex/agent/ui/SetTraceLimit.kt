package com.dradedex.agent.ui

import androidx.compose.runtime.MutableIntState
import com.dradedex.agent.record.DetailedTraces
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun setTraceLimit(traces: DetailedTraces, limit: Int?, traceLimitMiB: MutableIntState) {
    // setLimit writes off the main thread and gives back the limit kept (limit null restores the default).
    traceLimitMiB.intValue = traces.setLimit(limit)
}
