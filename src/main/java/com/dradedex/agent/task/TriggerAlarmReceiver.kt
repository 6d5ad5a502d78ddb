package com.dradedex.agent.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dradedex.agent.core.run.Delivery

/**
 * A plan's alarm went off (or the user ran it now): [TriggerRuntime.fire] claims its window and
 * moves the plan on, then its reminder is posted, or its goal is started as a task that carries
 * the window key.
 */
class TriggerAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TriggerRuntime.ACTION_FIRE) return
        val id = intent.getStringExtra(TriggerRuntime.EXTRA_TRIGGER) ?: return
        val (plan, key) = TriggerRuntime.fire(context, id) ?: return
        val reminder = plan.reminderText
        try {
            if (reminder != null) {
                TaskService.ensureChannels(context)
                TaskService.notifyDelivery(context, Delivery.Notice(key, plan.threadId, reminder), TaskService.nextResultId())
                TriggerRuntime.delivered(context, key)
            } else {
                // A plan with a condition runs the check first; the goal follows only when it holds.
                val goal = plan.conditionGoal?.let { "$it\n\n${plan.goal}" } ?: plan.goal
                TaskService.startTrigger(context, goal, plan.threadId, key)
                TriggerRuntime.dispatched(context, key, action = plan.conditionGoal == null)
            }
        } catch (e: Exception) {
            Log.w("HanaTrigger", "could not start plan $id", e)
            TriggerRuntime.actionFailed(context, key, e.message ?: e::class.simpleName.orEmpty())
        }
    }
}
