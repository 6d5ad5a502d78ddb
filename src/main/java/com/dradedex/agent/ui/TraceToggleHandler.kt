/*
 * Builds a callback that passes each new toggle value, with traces and traceEnabled, to onTrace.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import com.dradedex.agent.record.DetailedTraces

private fun traceToggleHandler(traces: DetailedTraces, traceEnabled: MutableState<Boolean>): (Boolean) -> Unit =
    { enabled: Boolean -> onTrace(traces, traceEnabled, enabled) }
