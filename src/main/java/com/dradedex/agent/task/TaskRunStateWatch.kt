/*
 * Feeds every agent state into a TaskRunStateCollector bound to this run and handover.
 */
package com.dradedex.agent.task

import com.dradedex.agent.core.agent.AgentLoop
import com.dradedex.agent.takeover.Takeover
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class TaskRunStateWatch(
    private val agent: AgentLoop,
    private val run: TaskRun,
    private val handover: Takeover,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Each call gets a new LongRef starting at zero, which the collector reads and updates
        // across emissions.
        val refreshBusyAt = Ref.LongRef()
        agent.state.collect(TaskRunStateCollector(run, refreshBusyAt, handover, agent))
    }
}
