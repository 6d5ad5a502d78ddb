package com.dradedex.agent.core.run

import com.dradedex.agent.core.agent.Turn

/**
 * What a run is asked to do and under which limits.
 *
 * [capabilities] null places no restriction on capability providers; [toolAllowlist] null allows
 * every tool; [tollControls] turns on the cost controls; [parentRunId] is set on child runs;
 * [priorTurns] are the conversation's turns before this run.
 */
data class RunSpec(
    val id: RunId,
    val goal: String,
    val threadId: String,
    val provenance: RunProvenance = RunProvenance(),
    val toolAllowlist: Set<String>? = null,
    val tollControls: Boolean = false,
    val parentRunId: RunId? = null,
    val maxSteps: Int? = null,
    val capabilities: Set<String>? = null,
    val readOnly: Boolean = false,
    val priorTurns: List<Turn> = emptyList(),
) {
    /** A run named by [name] works toward the name as its goal. */
    constructor(id: RunId, name: String, threadId: String, provenance: RunProvenance) :
        this(id = id, goal = name, threadId = threadId, provenance = provenance)

    /** The run that spawned this one. */
    val parent: RunId? get() = parentRunId
}
