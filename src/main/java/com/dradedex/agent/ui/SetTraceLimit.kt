package com.dradedex.agent.ui

import androidx.compose.runtime.MutableIntState
import com.dradedex.agent.record.DetailedTraces
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun setTraceLimit(traces: DetailedTraces, limit: Int?, traceLimitMiB: MutableIntState) {
    // The write to limitMiB runs off the main thread.
    withContext(Dispatchers.IO) { traces.limitMiB = limit }
    // Read back from traces, not limit, because limit may be null but intValue needs an Int.
    traceLimitMiB.intValue = traces.limitMiB
}
