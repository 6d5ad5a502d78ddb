package com.dradedex.agent.task

import android.content.Context
import android.util.Log
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.run.DeliveryState
import kotlin.jvm.internal.Ref

/**
 * Pushes the run's result and, only when the push was actually Delivered,
 * records the result on the run's trigger window in [TriggerRuntime].
 */
internal suspend fun TaskService.recordDelivery(
    delivered: Ref.BooleanRef, run: TaskRun, end: TaskState, deliveryId: String, app: Context,
) {
    // Set before any early return so judgeAndLearn can see whether the push landed; anything but
    // Delivered leaves it false.
    delivered.element = notifyResult(run, end, deliveryId) == DeliveryState.Delivered
    if (!delivered.element) return
    run.triggerWindowKey?.let { key ->
        runCatching {
            // Any end other than Succeeded is recorded as a failure with describe()'s second
            // value. A throw here is logged, not rethrown.
            when (end) {
                is TaskState.Succeeded -> TriggerRuntime.delivered(app, key)
                else -> TriggerRuntime.actionFailed(app, key, TaskService.describe(end).second)
            }
        }.onFailure { Log.w("HanaTask", "could not record trigger result", it) }
    }
}
