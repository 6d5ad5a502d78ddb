package com.dradedex.agent.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives [ExternalSchedule.ACTION_CREATE_TASK] from other apps and hands it to [ExternalSchedule]. */
class ExternalScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ExternalSchedule.handleBroadcast(this, context, intent)
    }
}
