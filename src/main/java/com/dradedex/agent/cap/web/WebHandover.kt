package com.dradedex.agent.cap.web

import android.content.Context
import android.content.Intent
import com.dradedex.agent.web.WebTakeoverActivity

/** Hands a page to the user on the takeover page. */
object WebHandover {
    const val EXTRA_HOST = "host"

    /** Opens the takeover page on [host] so the user signs in (again). */
    fun showLogin(context: Context, host: String) {
        context.startActivity(
            Intent(context, WebTakeoverActivity::class.java)
                .putExtra(EXTRA_HOST, host)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
