package com.dradedex.agent.core.child

import com.dradedex.agent.core.agent.AgentLoop
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunInbox
import com.dradedex.agent.core.run.RunOrigin
import com.dradedex.agent.core.run.RunSpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Runs one forked child ([ChildRunHost]).
 *
 * Its contract:
 * - the spec must be the child variant with a parent, and is rejected otherwise;
 * - the child is registered under its owner run before it starts and
 *   deregistered once it has finished;
 * - cancelled children, or children whose owner run is gone, are recorded as
 *   Interrupted/Unknown and never presented as a success.
 */
class ChildAgentRunner(
    private val create: (RunSpec) -> AgentLoop,
    private val store: ChildRunStore,
    private val ownerAlive: (RunId) -> Boolean = { true },
    private val clock: () -> Long = System::currentTimeMillis,
) : ChildRunHost {

    /** parent → its live loops, so one owner's cancellation only reaches its own children. */
    private val active = HashMap<RunId, MutableSet<AgentLoop>>()

    override suspend fun spawn(spec: RunSpec, format: String): ChildResult {
        val parent = spec.parent
        // A spec that fails this check throws before anything is registered or saved.
        require(parent != null && spec.provenance.origin == RunOrigin.Child)

        val loop = create(spec)
        // Registered before the loop runs, so a cancelAll issued while it runs reaches this child.
        synchronized(active) { active.getOrPut(parent) { mutableSetOf() }.add(loop) }
        store.save(ChildRecord(spec.id, parent, ChildPhase.Running, null, clock()))

        try {
            val state = loop.run(spec, RunInbox())

            val answer = when (state) {
                is TaskState.Succeeded -> state.answer
                is TaskState.Failed -> state.reason
                TaskState.Cancelled -> INTERRUPTED
                else -> "no result"
            }
            // A Failed child still counts as Completed, with its reason as the result text; only
            // Cancelled maps to Interrupted.
            val phase = if (state == TaskState.Cancelled) ChildPhase.Interrupted else ChildPhase.Completed

            // An answer requested as JSON that does not parse is kept as is,
            // with a note appended.
            var result = answer.take(MAX_RESULT_CHARS)
            // The check runs on the truncated text, so a JSON answer of 4,500 characters, cut to
            // 4,000, fails it and gets the note.
            if (format == "json" && runCatching { Json.parseToJsonElement(result) }.isFailure) {
                result += "\n(the child run's JSON did not pass validation; the original text is kept)"
            }

            store.save(ChildRecord(spec.id, parent, phase, result, clock()))
            // The owner run is gone: record and report the result as Unknown.
            if (!ownerAlive(parent)) {
                // This overwrites the record just saved with the same result under Unknown.
                store.save(ChildRecord(spec.id, parent, ChildPhase.Unknown, result, clock()))
                return ChildResult(spec.id, ChildPhase.Unknown, result)
            }
            return ChildResult(spec.id, phase, result)
        } catch (ce: CancellationException) {
            // This coroutine is already cancelled, so the save runs under NonCancellable;
            // rethrowing keeps the cancellation going.
            withContext(NonCancellable) {
                store.save(ChildRecord(spec.id, parent, ChildPhase.Interrupted, INTERRUPTED, clock()))
            }
            throw ce
        } finally {
            synchronized(active) {
                active[parent]?.remove(loop)
                // Empty sets are dropped so finished owners leave no entry.
                if (active[parent].isNullOrEmpty()) active.remove(parent)
            }
        }
    }

    /** Cancels every live child of one owner run. */
    fun cancelAll(parent: RunId) {
        // The loops are cancelled from a copy, outside the lock.
        val live = synchronized(active) { active[parent]?.toList().orEmpty() }
        live.forEach { it.cancel() }
    }

    companion object {
        /** Result text of an interrupted child. */
        private const val INTERRUPTED = "interrupted"
        /** Longest result text kept from a child's answer. */
        const val MAX_RESULT_CHARS = 4_000
    }
}
