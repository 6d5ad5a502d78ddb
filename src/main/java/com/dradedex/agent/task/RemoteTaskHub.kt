package com.dradedex.agent.task

import android.content.Context
import android.util.Log

import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.agent.FailKind
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.mcp.McpTaskHost
import com.dradedex.agent.core.mcp.McpTaskLink
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.remote.RemoteSteer
import com.dradedex.agent.core.remote.RemoteTask
import com.dradedex.agent.core.remote.RemoteTaskService
import com.dradedex.agent.core.remote.RemoteTasks
import com.dradedex.agent.core.remote.StartOutcome
import com.dradedex.agent.core.run.Attendance
import com.dradedex.agent.core.run.RunEventBus
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunOrigin
import com.dradedex.agent.core.run.RunSpec

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID

/**
 * The phone side of the MCP task bridge (this module's RemoteTasks/McpTaskHost ports).
 * Tasks are tracked in a **bounded** record map keyed by task id, while the live state is
 * read from the matching TaskRun. Events of MCP-submitted runs ride a RunEventBus per id
 * (`buses`); when the task ends its view freezes into the record and the bus is dropped.
 *
 * Bounds: ≤ [KEEP] records (oldest evicted); a task with no live run after [LOST_MS]
 * is reported as failed.
 */
class RemoteTaskHub(
    private val context: Context,
    private val runs: () -> List<TaskRun> = {
        (context.applicationContext as HanaApp).taskState.runs.value
    },
    private val clock: () -> Long = { System.currentTimeMillis() },
) : McpTaskHost, RemoteTasks {

    private val buses = HashMap<RunId, RunEventBus>()
    private val records = LinkedHashMap<String, Record>()

    @Synchronized
    override fun submit(spec: RunSpec): McpTaskLink {
        // Only MCP-origin specs may use this path; others throw IllegalArgumentException.
        require(spec.provenance.origin == RunOrigin.Mcp)
        // A repeated id reuses the existing bus instead of replacing it.
        val bus = buses.getOrPut(spec.id) { RunEventBus() }
        val conv = spec.threadId.takeIf { RemoteTaskService.isConversation(it) }
            ?: RemoteTaskService.newConversation()
        try {
            launch(spec.id.value, spec.goal, conv, spec.provenance.attendance)
        } catch (e: Exception) {
            // The bus is only kept for ids whose launch succeeded.
            buses.remove(spec.id)  // the launch failed: drop the bus for this id
            throw e
        }
        return McpTaskLink(spec.id, bus, { cancel(spec.id.value) })
    }

    /** Start a task; a launch that fails comes back as Refused. */
    override fun start(goal: String, conversation: String?): StartOutcome {
        // Each start gets a fresh random id, so records never collide across calls.
        val id = UUID.randomUUID().toString()
        val rec = try {
            launch(id, goal, conversation ?: RemoteTaskService.newConversation(), Attendance.Reachable)
        } catch (e: Exception) {
            Log.w(TAG, "could not start MCP task", e)
            return StartOutcome.Refused(
                "Hana could not start the task on the phone (${e.message ?: e::class.simpleName}). " +
                    "Open Hana on the phone and try again.",
            )
        }
        return StartOutcome.Started(remote(rec))
    }

    private fun launch(id: String, goal: String, conversation: String, attendance: Attendance): Record {
        val rec = Record(id, conversation, goal, clock())
        // The record is stored before the service starts, so an ended() that arrives during
        // startMcp finds it.
        synchronized(this) {
            records[id] = rec
            // Insertion order makes the first key the oldest, so each launch past KEEP (100)
            // evicts the earliest record; re-putting an existing id keeps its old position.
            while (records.size > KEEP) records.remove(records.keys.first())
        }
        try {
            TaskService.startMcp(context, goal, conversation, id, attendance)
        } catch (e: Exception) {
            // Without this, get/list would keep showing a task that never launched until the
            // LOST_MS timeout reported it failed.
            synchronized(this) { records.remove(id) }
            throw e
        }
        return rec
    }

    override fun get(id: String): RemoteTask? = synchronized(this) { records[id] }?.let { remote(it) }

    override fun list(limit: Int): List<RemoteTask> =
        synchronized(this) { records.values.toList() }.asReversed().take(limit).map { remote(it) }

    override fun answer(id: String, text: String): Boolean {
        val run = live(id) ?: return false
        // Answers are only accepted while the run is waiting for input; otherwise false.
        if (run.state.value !is TaskState.WaitingInput) return false
        run.answer(text) { }
        return true
    }

    override fun cancel(id: String): Boolean {
        val rec = synchronized(this) { records[id] }
        // An ended task stays listed but can no longer be cancelled.
        if (rec?.final != null) return false   // already ended
        if (live(id) == null) return false     // unknown id, or no live run left to cancel
        TaskService.cancelMcp(context, id)
        return true
    }

    /**
     * Queue a steer on the task's live run and return what the run reports for it.
     * null = unknown task, already ended, or no live run to own the steer.
     */
    override fun steer(id: String, text: String): String? {
        val rec = synchronized(this) { records[id] } ?: return null
        if (rec.final != null) return null            // already ended: control is gone
        return live(id)?.steerRemote(text)            // null if the run is no longer live
    }

    private fun live(id: String): TaskRun? = runs().firstOrNull { it.mcpExternalId == id }

    private fun remote(r: Record): RemoteTask {
        val live = live(r.id)
        val frozen = r.final
        // Precedence: frozen end state, then live run state, then Failed once over LOST_MS
        // (120,000 ms) since creation, else null while the run may still appear.
        val state = frozen ?: live?.state?.value
            ?: if (clock() - r.createdAtMs > LOST_MS)
                TaskState.Failed("The task never started on the phone.", FailKind.Environment)
            else null  // no live run yet, but not long enough to call it lost
        // Live: derive from the run. Ended: serve the copy captured at [ended].
        val steers = if (frozen != null) r.steers
        else live?.let { remoteSteers(it.steers.value) } ?: emptyList()
        return RemoteTask(r.id, r.conversation, r.goal, r.createdAtMs, state, steers)
    }

    /**
     * Subscribe the task's bus to [source], returning a handle that detaches; null when
     * the task has no bus. Synchronized with [ended] so an attach cannot race the bus removal.
     */
    @Synchronized
    fun attach(id: String, source: RunEventBus): AutoCloseable? =
        buses[RunId(id)]?.let { source.subscribe(it) }

    /** The phone finished the task: freeze the observer's view into the bounded record, then drop the live bus. */
    @Synchronized
    fun ended(id: String, end: TaskState, steers: List<SteerNote>) {
        records[id]?.apply {
            // steers is written before final, and remote() reads final first, so a reader that
            // sees final set also sees these frozen steers.
            this.steers = remoteSteers(steers, finished = true)
            final = end
        }
        // The end event goes to the removed bus, and later attach() calls for this id return null.
        buses.remove(RunId(id))?.event(RunEvent.State(clock(), "mcp_task_ended", end::class.simpleName.orEmpty()))
    }

    private class Record(
        val id: String,
        val conversation: String,
        val goal: String,
        val createdAtMs: Long,
    ) {
        @Volatile var final: TaskState? = null
        /** Frozen steer rows captured at [ended] — what the observer is told for an ended task. */
        @Volatile var steers: List<RemoteSteer> = emptyList()
    }

    private companion object {
        const val TAG = "HanaMcp"
        /** A task with no live run for this long is reported as never started. */
        const val LOST_MS = 2 * 60_000L
        /** Bound on retained task records: beyond it the oldest fall out of view. */
        const val KEEP = 100
    }
}
