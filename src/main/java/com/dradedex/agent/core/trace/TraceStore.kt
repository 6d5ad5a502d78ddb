package com.dradedex.agent.core.trace

import java.io.File

/**
 * The runs' traces, one [FileTraceArchive] directory per run under [dir]; each may grow to
 * [budgetBytes] (read when an archive is opened).
 */
class TraceStore(
    private val dir: File,
    private val budgetBytes: () -> Long,
) {
    /** A new (or the existing) archive for [runId]. */
    fun open(runId: String): TraceArchive {
        recording += runId
        val runDir = File(dir, runId)
        runDir.mkdirs()
        return FileTraceArchive(runDir, runId, budgetBytes())
    }

    /** The archive of [runId], or null when the run left no trace. */
    fun archive(runId: String): TraceArchive? =
        File(dir, runId).takeIf { it.isDirectory }?.let { FileTraceArchive(it, runId, budgetBytes()) }

    /** Ends [trace]: its open spans are sealed and the root gets its outcome. */
    fun finish(trace: RunTrace) {
        trace.finish()
        recording -= trace.archive.runId
    }

    /** Whether the trace of [runId] is still being written (opened and not finished). */
    fun recording(runId: String): Boolean = runId in recording

    private val recording: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
}
