/*
 * Suspends while collecting the run's states, clearing the capsule preview once the task turns
 * inactive.
 */
package com.dradedex.agent.capsule

import com.dradedex.agent.task.TaskRun

internal suspend fun CapsuleController.watchRunState(run: TaskRun) {
    run.state.collect(PreviewStateCollector(this))
}
