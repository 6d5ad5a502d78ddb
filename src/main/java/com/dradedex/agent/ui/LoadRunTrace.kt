package com.dradedex.agent.ui

import com.dradedex.agent.core.trace.TraceArchive
import com.dradedex.agent.core.trace.TraceRow
import com.dradedex.agent.core.trace.TraceStore
import java.io.IOException

// Falls back to the store when no archive is held yet; unreadable rows become an empty list.
internal fun loadRunTrace(
    archive: TraceArchive?,
    store: TraceStore,
    runId: String,
): Pair<TraceArchive, List<TraceRow>>? {
    // Returns null only when neither the held archive nor the store has one for runId.
    val trace = archive ?: store.archive(runId) ?: return null
    // Only IOException is swallowed; other exceptions still propagate.
    val rows = try {
        trace.rows()
    } catch (e: IOException) {
        emptyList()
    }
    return trace to rows
}
