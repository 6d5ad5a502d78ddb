package com.dradedex.agent.core.record

import java.io.File

/**
 * The metrics of past runs, one JSON line per run in [file], oldest first. A run's line is
 * added when it closes and can be changed later (for example when its outcome is judged).
 */
class RunMetricsStore(private val file: File) {
    @Synchronized
    fun append(m: RunMetrics) {
        file.parentFile?.mkdirs()
        file.appendText(RunEvent.json.encodeToString(RunMetrics.serializer(), m) + "\n")
    }

    /** Rewrites the line of [runId] with [change]; nothing happens when the run has no line. */
    @Synchronized
    fun update(runId: String, change: (RunMetrics) -> RunMetrics) {
        val all = read()
        if (all.none { it.runId == runId }) return
        val lines = all.map { m -> if (m.runId == runId) change(m) else m }
            .joinToString("") { RunEvent.json.encodeToString(RunMetrics.serializer(), it) + "\n" }
        val temp = File(file.path + ".tmp")
        temp.writeText(lines)
        if (!temp.renameTo(file)) error("rename failed")
    }

    /** The last [n] runs, oldest first. */
    @Synchronized
    fun recent(n: Int): List<RunMetrics> = read().takeLast(n)

    private fun read(): List<RunMetrics> {
        if (!file.isFile) return emptyList()
        // Unreadable lines are skipped.
        return file.readLines().filter { it.isNotBlank() }.mapNotNull { line ->
            runCatching { RunEvent.json.decodeFromString(RunMetrics.serializer(), line) }.getOrNull()
        }
    }
}
