/*
 * Runs the loop on the spec, the run's inbox and the spec's prior turns, returning its task state.
 */
package com.dradedex.agent.task

import com.dradedex.agent.core.agent.AgentLoop
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.run.RunSpec
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runAgentLoop(
    loop: AgentLoop,
    spec: RunSpec,
    run: TaskRun,
): TaskState = loop.run(spec, run.inbox, spec.priorTurns)
