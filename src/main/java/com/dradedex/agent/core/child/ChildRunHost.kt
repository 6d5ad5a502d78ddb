package com.dradedex.agent.core.child

import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunSpec

/** Runs a forked child agent for a parent run and returns its result. */
interface ChildRunHost {
    /** Runs the child [spec] to its end; [format] "json" asks for a JSON answer. */
    suspend fun spawn(spec: RunSpec, format: String): ChildResult
}

/** A record keyed by run ids. */
fun ChildRecord(id: RunId, parent: RunId, phase: ChildPhase, result: String?, updatedAt: Long) =
    ChildRecord(id.value, parent.value, phase, result, updatedAt)

/** A result keyed by a run id. */
fun ChildResult(id: RunId, phase: ChildPhase, text: String) = ChildResult(id.value, phase, text)
