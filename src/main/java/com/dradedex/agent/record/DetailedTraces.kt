package com.dradedex.agent.record

import android.content.Context
import com.dradedex.agent.core.trace.RunTrace
import com.dradedex.agent.core.trace.TraceStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Detailed run traces (developer setting): whether they are recorded, how much disk one run's
 * trace may take ([limitMiB]), and the [store] of the traces under the app's files.
 */
class DetailedTraces(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The runs' traces, each archive held to the current limit. */
    val store: TraceStore = TraceStore(File(context.applicationContext.filesDir, "traces")) { limitBytes().toLong() }

    /** Whether new runs record a detailed trace; always off on builds without trace support. */
    var enabled: Boolean
        get() = supportedBuild && prefs.getBoolean(KEY_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_ENABLED, value && supportedBuild).commit()
        }

    /** The disk one run's trace may take, in MiB; a value of 0 or less restores the default. */
    var limitMiB: Int
        get() = prefs.getInt(KEY_LIMIT, DEFAULT_LIMIT_MIB)
        set(value) {
            val kept = if (value <= 0) DEFAULT_LIMIT_MIB else value.coerceAtMost(MAX_LIMIT_MIB)
            prefs.edit().putInt(KEY_LIMIT, kept).commit()
        }

    /** Sets the limit ([limit] null restores the default) off the main thread; the limit now kept. */
    suspend fun setLimit(limit: Int?): Int = withContext(Dispatchers.IO) {
        limitMiB = limit ?: DEFAULT_LIMIT_MIB
        limitMiB
    }

    /**
     * Starts the trace of [runId]. [ticket] is the byte budget the run was given when it was
     * queued; without one the current limit applies.
     */
    fun start(ticket: Long?, runId: String): RunTrace {
        val bytes = ticket?.coerceIn(0L, Int.MAX_VALUE.toLong())?.toInt() ?: limitBytes()
        return RunTrace(store.open(runId), bytes)
    }

    private fun limitBytes(): Int = (limitMiB.toLong() * MIB).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    companion object {
        private const val PREFS = "detailed_traces"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_LIMIT = "limit_mib"
        const val DEFAULT_LIMIT_MIB = 64
        const val MAX_LIMIT_MIB = 1024
        private const val MIB = 1024L * 1024L

        /** Whether this build carries the trace format's classes (the OTLP protobuf). */
        val supportedBuild: Boolean =
            runCatching { Class.forName("io.opentelemetry.proto.trace.v1.Span") }.isSuccess
    }
}
