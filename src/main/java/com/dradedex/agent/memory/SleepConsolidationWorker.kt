package com.dradedex.agent.memory

import com.dradedex.agent.core.memory.ConsolidationReport
import com.dradedex.agent.core.memory.MarkdownMemoryFile
import com.dradedex.agent.core.memory.MarkdownMemoryProjection
import com.dradedex.agent.core.memory.MarkdownSyncResult
import com.dradedex.agent.core.memory.MemoryStore
import com.dradedex.agent.core.memory.RoutineSuggestion
import com.dradedex.agent.core.memory.SleepConsolidator
import com.dradedex.agent.core.memory.TaskMemoryStore
import com.dradedex.agent.core.memory.TemporalFactGraph
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Background memory consolidation worker.
 *
 * The caller decides idleness and calls onIdleTick(); this worker enforces a
 * minimum interval between runs and a re-entrancy mutex so bursts of idle
 * callbacks cannot stack consolidations.
 *
 * It consolidates memory, writes the Markdown file, persists the routine
 * snapshot and syncs user edits.
 */
class SleepConsolidationWorker(
    private val memoryStore: MemoryStore,
    private val taskMemoryStore: TaskMemoryStore?,
    private val factGraph: TemporalFactGraph? = null,
    private val markdownFile: MarkdownMemoryFile,
    private val routinesFile: File,
    private val minIntervalMs: Long = DEFAULT_MIN_INTERVAL_MS,
    private val minRoutineOccurrences: Int = 2,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutex = Mutex()
    private val idleTickMutex = Mutex()
    /**
     * ignoreUnknownKeys lets saved entries with fields that RoutineSuggestion lacks still decode.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    /**
     * Volatile because onIdleTick reads this without holding the mutex.
     */
    @Volatile
    var lastRunAtMs: Long = 0L
        private set

    /**
     * Runs during construction, so the saved routines are read from disk on the constructing
     * thread.
     */
    private val _routines = MutableStateFlow(loadSavedRoutines())
    val routines: StateFlow<List<RoutineSuggestion>> = _routines.asStateFlow()

    private val _lastReport = MutableStateFlow<ConsolidationReport?>(null)
    val lastReport: StateFlow<ConsolidationReport?> = _lastReport.asStateFlow()

    /** Run a full consolidation immediately. */
    suspend fun runOnce(nowMs: Long = clock()): ConsolidationReport = mutex.withLock {
        // The mutex is held across the I/O, so runOnce and syncMarkdownEdits never overlap.
        withContext(ioDispatcher) {
            val (report, text) = SleepConsolidator.consolidate(
                memoryStore = memoryStore,
                taskMemoryStore = taskMemoryStore,
                factGraph = factGraph,
                minRoutineOccurrences = minRoutineOccurrences,
                nowMs = nowMs,
                zoneId = zoneId,
            )
            // The file and routines are written before any state is published. If a write throws,
            // lastRunAtMs keeps its old value and the next idle tick retries.
            markdownFile.write(text)
            saveRoutines(report.routinesDetected)
            _routines.value = report.routinesDetected
            _lastReport.value = report
            lastRunAtMs = nowMs
            report
        }
    }

    /**
     * Called by the idle scheduler. Consolidates only when the device is
     * actually idle AND [minIntervalMs] has elapsed since the last run. Returns the
     * report when it ran, null when it was skipped.
     */
    suspend fun onIdleTick(isDeviceIdle: Boolean, nowMs: Long = clock()): ConsolidationReport? {
        if (!isDeviceIdle) return null
        // Zero means no run has happened yet, so the first idle tick always consolidates. With the
        // 6h default, a run at 1,000 ms blocks ticks until 21,601,000 ms.
        return idleTickMutex.withLock {
            if (lastRunAtMs > 0L && nowMs - lastRunAtMs < minIntervalMs) return null
            runOnce(nowMs)
        }
    }

    /**
     * Reconcile user Markdown edits back into the store. No-op (empty result) when
     * the file does not exist yet.
     */
    suspend fun syncMarkdownEdits(deleteMissing: Boolean = false): MarkdownSyncResult = mutex.withLock {
        withContext(ioDispatcher) {
            // With no file there is nothing to reconcile, and nothing is re-rendered or written.
            val text = markdownFile.readOrNull() ?: return@withContext MarkdownSyncResult()
            val result = MarkdownMemoryProjection.syncEditsToStore(text, memoryStore, deleteMissing)
            // Re-render the file so it reflects the store after the edits were applied.
            val refreshed = MarkdownMemoryProjection.render(
                items = memoryStore.items.value,
                facts = factGraph?.allFacts().orEmpty(),
                tasks = taskMemoryStore?.getAll().orEmpty(),
                routines = _routines.value,
                nowMs = clock(),
                zoneId = zoneId,
            )
            markdownFile.write(refreshed)
            result
        }
    }

    private fun loadSavedRoutines(): List<RoutineSuggestion> {
        // A missing or empty file yields no routines rather than a parse error.
        if (!routinesFile.exists() || routinesFile.length() == 0L) return emptyList()
        return try {
            json.decodeFromString(
                ListSerializer(RoutineSuggestion.serializer()),
                routinesFile.readText(),
            )
        } catch (e: Exception) {
            // Unreadable or malformed JSON also falls back to an empty list, so construction never
            // fails on this file.
            emptyList()
        }
    }

    private fun saveRoutines(routines: List<RoutineSuggestion>) {
        routinesFile.parentFile?.mkdirs()
        val tmp = File(routinesFile.parentFile, routinesFile.name + ".tmp")
        tmp.writeText(
            json.encodeToString(
                ListSerializer(RoutineSuggestion.serializer()),
                routines,
            )
        )
        // If the rename fails, the content is copied over the target and the temp file is removed.
        // Only the rename path replaces the file in one step.
        if (!tmp.renameTo(routinesFile)) {
            routinesFile.writeText(tmp.readText())
            tmp.delete()
        }
    }

    companion object {
        const val DEFAULT_MIN_INTERVAL_MS: Long = 6L * 60L * 60L * 1000L // 6h between sleep runs
    }
}
