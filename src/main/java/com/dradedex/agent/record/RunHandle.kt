package com.dradedex.agent.record

import android.util.Log
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunMetrics
import com.dradedex.agent.core.record.RunSink
import com.dradedex.agent.core.record.RunSummary
import java.io.File

/**
 * The open record of one run, made by [RunStore.open]. Each event is appended to the run's log
 * and folded into its `run.json`; screens are encoded and saved beside them. [close] hands the
 * run's metrics to [onClosed] once; events after it are dropped.
 */
class RunHandle(
    val id: String,
    private val directory: File,
    initial: RunSummary,
    private val encoder: (ByteArray) -> ByteArray,
    private val onClosed: (RunMetrics) -> Unit,
) : RunSink {
    val runId: String get() = id

    private var summary = initial
    private val events = mutableListOf<RunEvent>()
    private var closed = false

    init {
        writeSummary()
    }

    @Synchronized
    override fun event(e: RunEvent) {
        if (closed) return
        runCatching {
            File(directory, RunStore.EVENTS).appendText(RunEvent.encode(e) + "\n")
            events += e
            summary = summary.with(e)
            writeSummary()
        }.onFailure { Log.w("RunHandle", "could not record an event of run $id", it) }
    }

    /** Saves [png] as screen [mediaId] of this run, encoded by the store's encoder. */
    @Synchronized
    override fun media(mediaId: Int, png: ByteArray) {
        if (closed) return
        runCatching {
            val file = File(directory, RunStore.screenPath(mediaId))
            file.parentFile?.mkdirs()
            file.writeBytes(encoder(png))
        }.onFailure { Log.w("RunHandle", "could not save screen $mediaId of run $id", it) }
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        val metrics = RunMetrics.of(events, id) ?: RunMetrics(runId = id, startedAtMs = summary.startedAtMs)
        runCatching { onClosed(metrics) }.onFailure { Log.w("RunHandle", "could not store metrics of run $id", it) }
    }

    private fun writeSummary() {
        val temp = File(directory, RunStore.RUN_JSON + ".tmp")
        temp.writeText(RunEvent.json.encodeToString(RunSummary.serializer(), summary))
        if (!temp.renameTo(File(directory, RunStore.RUN_JSON))) error("rename failed")
    }
}
