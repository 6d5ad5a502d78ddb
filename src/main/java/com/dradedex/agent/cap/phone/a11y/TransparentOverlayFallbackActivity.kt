package com.dradedex.agent.cap.phone.a11y

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Opened when an overlay window is refused (a stale accessibility window token): an invisible
 * activity brings the app to the front so the system re-binds the accessibility service, then
 * closes at once.
 */
class TransparentOverlayFallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    companion object {
        fun launch(context: Context) {
            runCatching {
                context.startActivity(
                    Intent(context, TransparentOverlayFallbackActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
                )
            }
        }
    }
}
