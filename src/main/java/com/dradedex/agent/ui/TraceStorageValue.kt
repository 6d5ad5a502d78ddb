/*
 * Shows the traceLimitMiB value as a row value through the trace_storage_value string resource.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.RowValue

@Composable
private fun RowScope.TraceStorageValue(traceLimitMiB: MutableIntState) {
    // Reading intValue here makes this recompose whenever the limit changes.
    RowValue(stringResource(R.string.trace_storage_value, traceLimitMiB.intValue))
}
