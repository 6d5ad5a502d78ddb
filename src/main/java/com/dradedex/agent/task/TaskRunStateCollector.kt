package com.dradedex.agent.task

import android.os.SystemClock
import com.dradedex.agent.core.agent.AgentLoop
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.takeover.Takeover
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Publishes the agent loop's states for this task, throttling updates that
 * only change the preview, and lets the eval hooks answer pending requests.
 */
internal class TaskRunStateCollector(
    private val task: TaskRun,
    private val lastPreviewPublishAtMs: Ref.LongRef,
    private val handover: Takeover,
    private val agent: AgentLoop,
) : FlowCollector<TaskState> {
    override suspend fun emit(value: TaskState) {
        // Idle is never published from here.
        if (value == TaskState.Idle) return
        // Hold back preview frames while the user has moved away or is on the page.
        if (value is TaskState.Running &&
            value.preview != null &&
            (task.gate?.movedAwayPending == true || task.gate?.userOnPagePending == true)
        ) {
            return
        }

        // Matches a state that differs from the last Running state only in its preview.
        val previousRunning = task._state.value as? TaskState.Running
        if (
            value is TaskState.Running &&
            previousRunning != null &&
            previousRunning.preview != value.preview &&
            previousRunning.copy(preview = value.preview) == value
        ) {
            val nowMs = SystemClock.uptimeMillis()
            // Setting or clearing a preview publishes at once. Replacing one preview with another
            // is limited to every 32 ms: last at 100, now 120 is dropped, now 132 is published.
            val withheldPreview = value.preview != null && previousRunning.preview != null
            if (!withheldPreview || nowMs - lastPreviewPublishAtMs.element >= 32L) {
                lastPreviewPublishAtMs.element = nowMs
                // Recheck under the publish lock so an ended task keeps its final state.
                synchronized(task.publishLock) {
                    if (!task.ended) task.setState(value)
                }
            }
            return
        }
        // A full state change resets the throttle, so the next preview replacement goes out at
        // once.
        lastPreviewPublishAtMs.element = 0
        // The takeover sees each full state before it is published.
        handover.onState(value)
        task.publish(value)
        // Eval hooks may answer an input request or a confirmation for this state.
        task.env.evalHooks.answerFor(value)?.let { agent.answerInput(it) }
        task.env.evalHooks.decisionFor(value)?.let { agent.answerConfirmation(it) }
    }
}
