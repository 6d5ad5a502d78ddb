package com.dradedex.agent.capsule

import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.task.TaskService
import kotlinx.coroutines.flow.FlowCollector

// Once the task is no longer active, drop the preview.
internal class PreviewStateCollector(private val controller: CapsuleController) : FlowCollector<TaskState> {
    override suspend fun emit(value: TaskState) {
        // Active states leave the preview alone; each inactive emission clears it again.
        if (!TaskService.isActive(value)) controller.preview = null
    }
}
