/*
 * Keeps each run in its own directory under filesDir/runs, holding an append-only events.jsonl log
 * and a run.json summary that is rewritten after every appended event. open creates the directory
 * and a RunHandle, then prunes old runs by count and total size. append writes the event line
 * first and then folds the event into the summary. The readers parse these files and skip or mark
 * anything they cannot read. Run ids must match ID_RE before any path is built, and sorting ids by
 * name gives the age order that pruning relies on.
 */
package com.dradedex.agent.record

import android.content.Context
import android.util.Log
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunMetricsStore
import com.dradedex.agent.core.record.RunRecords
import com.dradedex.agent.core.record.RunSummary
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * File-backed run archive. One directory per run holds `run.json` as a valid
 * summary after each event and the append-only event log. Keeps the last
 * [keep] runs and prunes oldest-first, including a 50 MB aggregate
 * budget.
 *
 * The external mirror is pruned to the last [keep] runs as well.
 */
class RunStore(
    filesDir: File,
    private val externalDir: () -> File?,
    private val keep: Int,
    private val clock: () -> Long,
    private val encode: (ByteArray) -> ByteArray,
) {
    init {
        // Pruning runs right after open creates the new directory, so with keep at zero the run
        // just opened would be deleted too.
        require(keep > 0) { "keep must be positive" }
    }

    private val root = File(filesDir, "runs")
    val metrics = RunMetricsStore(File(filesDir, "run-metrics.jsonl"))

    /**
     * The external directory is looked up again on each mirror call and may be null, for example
     * when external storage is unavailable.
     */
    constructor(context: Context, keep: Int = 30) : this(
        filesDir = context.applicationContext.filesDir,
        externalDir = { context.applicationContext.getExternalFilesDir(null) },
        keep = keep,
        clock = System::currentTimeMillis,
        encode = ::toJpeg,
    )

    fun open(goal: String): RunHandle {
        val now = clock()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))
        // The id is the 15-character stamp, a dash and six random characters from ALPHABET, which
        // is exactly the shape ID_RE accepts. Two runs opened in the same second differ only by
        // that suffix.
        val id = stamp + "-" + ALPHABET.let { a -> (1..6).map { a[Random.nextInt(a.length)] }.joinToString("") }
        val dir = File(root, id)
        dir.mkdirs()
        val handle = RunHandle(
            id = id,
            directory = dir,
            initial = RunSummary(id = id, goal = Redactor.text(goal), startedAtMs = now),
            encoder = encode,
            onClosed = metrics::append,
        )
        // Pruning happens after the new directory exists, so the new run counts toward keep. Its
        // newer stamp sorts last, and removal starts from the front.
        prune()
        return handle
    }

    /**
     * runDirs sorts ascending by name, so this returns the newest run first. A run whose run.json
     * is missing or unparseable is left out without any error.
     */
    fun list(): List<RunSummary> = runDirs().reversed().mapNotNull { dir ->
        runCatching {
            RunEvent.json.decodeFromString(RunSummary.serializer(), File(dir, RUN_JSON).readText())
        }.getOrNull()
    }

    fun summary(runId: String): RunSummary? {
        val dir = dirOf(runId) ?: return null
        return runCatching {
            RunEvent.json.decodeFromString(RunSummary.serializer(), File(dir, RUN_JSON).readText())
        }.getOrNull()
    }

    // Async reader: file reads and JSON parsing run on the IO dispatcher.
    fun reader(): RunRecords = object : RunRecords {
        override suspend fun summary(runId: String): RunSummary? =
            withContext(Dispatchers.IO) {
                this@RunStore.summary(runId)
            }

        override suspend fun events(runId: String): List<RunEvent> =
            withContext(Dispatchers.IO) {
                this@RunStore.events(runId)
            }
    }

    fun events(runId: String): List<RunEvent> {
        val dir = dirOf(runId) ?: return emptyList()
        val log = File(dir, EVENTS)
        if (!log.isFile) return emptyList()
        // Blank lines and lines that fail to decode are dropped, so the result keeps log order but
        // may have gaps.
        return log.readLines().filter { it.isNotBlank() }.mapNotNull { line ->
            runCatching { RunEvent.decode(line) }.getOrNull()
        }
    }

    @Throws(IOException::class)
    fun usageLog(runId: String): String {
        // An unknown or malformed id and a missing events file both end in FileNotFoundException,
        // the second one from opening the reader.
        val dir = dirOf(runId) ?: throw FileNotFoundException("Run is unavailable")
        val log = File(dir, EVENTS)
        return log.useLines { lines ->
            val selected = StringBuilder()
            // index also counts blank lines, so a marker's line number is the 1-based physical
            // line in events.jsonl.
            lines.forEachIndexed { index, line ->
                if (line.isNotBlank()) {
                    // Unparseable lines are replaced by a marker carrying their line number.
                    val element = try {
                        RunEvent.json.parseToJsonElement(line)
                    } catch (ignored: SerializationException) {
                        null
                    }
                    val eventObject = element as? JsonObject
                    val type = eventObject?.get("type") as? JsonPrimitive
                    if (eventObject == null || type == null) {
                        selected.append("{\"type\":\"unreadable_event\",\"line\":${index + 1}}").append('\n')
                    } else {
                        // Event types without an entry in USAGE_FIELDS are skipped entirely; the
                        // labelled return acts as a continue.
                        val kept = USAGE_FIELDS[type.content] ?: return@forEachIndexed
                        // Only primitive values survive, even for listed keys. For example,
                        // {"type":"compressed","atMs":5,"foldedSteps":3,"note":{}} becomes
                        // {"type":"compressed","atMs":5,"foldedSteps":3}. linkedMapOf keeps the
                        // original key order.
                        selected.append(JsonObject(
                            eventObject.filterTo(linkedMapOf()) { (key, value) ->
                                value is JsonPrimitive && (key == "type" || key == "atMs" || kept.contains(key))
                            }).toString()).append('\n')
                    }
                }
            }
            // Unreadable-line markers count as content, so this throws only for a log with no
            // lines or only blank and unlisted-type lines.
            if (selected.isEmpty()) throw IOException("No run usage events")
            selected.toString()
        }
    }

    /**
     * The lock makes concurrent appends on this instance queue up, so each read-modify-write of
     * run.json completes before the next one starts.
     */
    @Synchronized
    fun append(runId: String, e: RunEvent) {
        val dir = dirOf(runId) ?: return
        runCatching {
            // The log line is written before the summary update. If the update fails, the event is
            // still in the log and the failure is only logged.
            File(dir, EVENTS).appendText(RunEvent.encode(e) + "\n")
            val summary = RunEvent.json
                .decodeFromString(RunSummary.serializer(), File(dir, RUN_JSON).readText())
                .with(e)
            // The summary is written to a temp file and then renamed over run.json, so readers see
            // the old or the new summary rather than a half-written one.
            val temp = File(dir, "$RUN_JSON.tmp")
            temp.writeText(RunEvent.json.encodeToString(RunSummary.serializer(), summary))
            if (!temp.renameTo(File(dir, RUN_JSON))) error("rename failed")
            if (e is RunEvent.OutcomeJudged) {
                metrics.update(runId) { it.copy(outcome = e.outcome) }
            }
        }.onFailure { Log.w("RunStore", "could not append to run $runId", it) }
    }

    /**
     * For example, id 7 resolves to screens/0007.jpg. A missing file returns null.
     */
    fun screen(runId: String, id: Int): File? {
        val dir = dirOf(runId) ?: return null
        val file = File(dir, screenPath(id))
        return file.takeIf { it.isFile }
    }

    fun mirrorToExternal(runId: String) {
        val root = externalDir()?.let { File(it, "runs") } ?: return
        if (!copyTo(runId, File(root, runId))) return
        // After sorting by name, dropLast(keep) leaves the oldest extra directories, and those are
        // deleted. With keep 30 and 32 mirrored runs, the two oldest go. Any failure is ignored.
        runCatching {
            root.listFiles()
                ?.filter { it.isDirectory && ID_RE.matches(it.name) }
                ?.sortedBy { it.name }
                ?.dropLast(keep)
                ?.forEach { old ->
                    old.deleteRecursively()
                }
        }
    }

    fun copyTo(runId: String, dest: File): Boolean {
        val src = dirOf(runId) ?: return false
        return runCatching { src.copyRecursively(dest, overwrite = true) }
            .onFailure { Log.w("RunStore", "could not copy run $runId", it) }
            .getOrDefault(false)
    }

    /**
     * Ids that do not match the generated shape, such as ones containing separators or "..", give
     * null before the directory is checked.
     */
    private fun dirOf(runId: String): File? =
        File(root, runId).takeIf { ID_RE.matches(runId) && it.isDirectory }

    private fun runDirs() = dirsIn(root)

    private fun dirsIn(parent: File) =
        parent.listFiles { file -> file.isDirectory && ID_RE.matches(file.name) }?.sortedBy { it.name } ?: emptyList()

    /**
     * A directory whose size cannot be read counts as 0 bytes.
     */
    private fun dirSize(dir: File): Long =
        runCatching { dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }.getOrDefault(0L)

    private fun prune() {
        val dirs = runDirs().toMutableList()
        // Directories are deleted oldest-first by name until no more than keep remain.
        while (dirs.size > keep) dirs.removeAt(0).deleteRecursively()
        var total = dirs.sumOf(::dirSize)
        // The size pass stops at one directory, so the newest run survives even if it alone
        // exceeds MAX_TOTAL_BYTES.
        while (total > MAX_TOTAL_BYTES && dirs.size > 1) {
            val dir = dirs.removeAt(0)
            total -= dirSize(dir)
            dir.deleteRecursively()
        }
    }

    companion object {
        /**
         * 50 MB, which is 52,428,800 bytes, summed over every file in all kept run directories.
         */
        private const val MAX_TOTAL_BYTES = 50L * 1024 * 1024
        const val EVENTS = "events.jsonl"
        const val RUN_JSON = "run.json"
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
        private val ID_RE = Regex("""\d{8}-\d{6}-[a-z0-9]{6}""")
        internal fun screenPath(id: Int): String = "screens/%04d.jpg".format(Locale.US, id)
        /**
         * For each event type, lists the fields that usageLog copies besides type and atMs.
         */
        private val USAGE_FIELDS = mapOf(
            "task_started" to setOf("model"),
            "model_reply" to setOf("step", "model", "role", "tool", "inputTokens", "cachedTokens", "outputTokens", "repliedAtMs", "latencyMs", "retryWaitMs"),
            "compressed" to setOf("foldedSteps"),
            "model_calls" to setOf("calls", "unreported", "inputTokens", "cachedTokens", "outputTokens"),
            "task_ended" to setOf("outcome", "kind"),
        )
    }
}
