/*
 * Fetches one body page for a row, turning any thrown exception into null.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableIntState
import com.dradedex.agent.core.trace.TraceArchive
import com.dradedex.agent.core.trace.TraceRow

private fun loadBodyPage(
    archive: TraceArchive,
    row: TraceRow,
    pageState: MutableIntState,
): TraceArchive.Page? = runCatching {
    // Offset is page index times 3000, so page 2 starts at 6000.
    archive.bodyPage(row.id, pageState.intValue * 3000)
}.getOrNull()
