package com.dradedex.agent.cap.web

import android.content.Context
import android.content.Intent
import com.dradedex.agent.web.WebTakeoverActivity

/** Hands a page to the user on the takeover page. */
object WebHandover {
    const val EXTRA_HOST = "host"
    const val EXTRA_REASON = "reason"
    const val EXTRA_MESSAGE = "message"
    const val EXTRA_TASK = "task"
    const val EXTRA_RUN = "run"
    const val EXTRA_WAIT = "wait"

    /** What the takeover page's buttons act on: the task [taskKey] and its run [runKey]. */
    data class TaskActions(val taskKey: Int, val runKey: String)

    /** The actions of task [key]'s run [runKey] for the takeover page. */
    fun taskActions(context: Context, key: Int, runKey: Any): TaskActions = TaskActions(key, runKey.toString())

    /** Opens the takeover page on [host] so the user signs in (again). */
    fun showLogin(context: Context, host: String) {
        context.startActivity(
            Intent(context, WebTakeoverActivity::class.java)
                .putExtra(EXTRA_HOST, host)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
