/*
 * Each emitted Int triggers a notification refresh for the run, and the value itself plays no
 * part.
 */
package com.dradedex.agent.task

import kotlinx.coroutines.flow.FlowCollector

internal class TaskRunRefreshCollector(private val run: TaskRun) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        run.service.refreshNotifications(run)
    }
}
