/*
 * Keeps ChatGPT sign-in alive as a foreground service with an ongoing notification whose cancel
 * button routes back into this service. Each start command enters the foreground, cancels sign-in
 * when the cancel action arrives, then replaces one watcher coroutine that waits for the shared
 * sign-in object's running flow to become false before removing the notification and stopping.
 * Destroying the service cancels the scope and so the watcher.
 */
package com.dradedex.agent.settings

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.task.TaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holder ChatGPT-sign-in kørende som forgrundsservice, indtil sign-in ikke
 * længere kører.
 */
class ChatGptSignInService : Service() {
    /**
     * Main-thread scope cancelled in onDestroy, so a pending watcher never outlives the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var watch: Job? = null

    private val signIns: ChatGptSignIns
        get() = (application as HanaApp).chatGptSignIn

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification is posted on the "task_progress" channel, so channels must exist before
        // startForeground.
        TaskService.ensureChannels(this)
        // startForeground can throw; the failure is kept so the service can stop itself instead of
        // crashing.
        val entered = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIFICATION_ID, notification())
            }
        }
        entered.onFailure { Log.w(TAG, "sign-in service could not enter the foreground", it) }

        // The notification's cancel button re-delivers an intent here, so cancelling happens after
        // foreground entry.
        if (intent?.action == ACTION_CANCEL) signIns.cancel()
        if (entered.isFailure) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Dropping the previous watcher keeps exactly one waiter when start commands repeat.
        watch?.cancel()
        watch = scope.launch {
            // Hold først servicen op, når sign-in ikke længere kører.
            signIns.running.first { !it }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notification
        // rebuilds.
        val cancelIntent = PendingIntent.getService(
            this, 1,
            Intent(this, ChatGptSignInService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, "task_progress")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(signIns.noticeTitle ?: tr(R.string.chatgpt_signin_notif_title))
            .setContentText(signIns.noticeBody ?: tr(R.string.chatgpt_signin_notif_body))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(TaskService.openApp(this))
            .addAction(Notification.Action.Builder(null, tr(R.string.cancel), cancelIntent).build())
            .build()
    }

    companion object {
        private const val TAG = "HanaChatGpt"
        /**
         * A fixed ID means each start replaces the same notification.
         */
        private const val NOTIFICATION_ID = 30002
        private const val ACTION_CANCEL = "com.dradedex.agent.chatgpt.CANCEL_SIGN_IN"

        /** Starter servicen som forgrundsservice. */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, ChatGptSignInService::class.java))
        }
    }
}
