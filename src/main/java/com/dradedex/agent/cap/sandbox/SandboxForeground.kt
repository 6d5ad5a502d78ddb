package com.dradedex.agent.cap.sandbox

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.dradedex.agent.R
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A foreground service that keeps the process alive while the runtime installs: [RuntimePreparer]
 * starts it with the install; it shows the install's progress and stops itself once the install
 * is over and the sandbox is no longer installing.
 */
open class SandboxForeground : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, tr(R.string.runtime_preparing), NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, notification(0))
        val state = SandboxState.get(this)
        val gate = ProgressGate()
        scope.launch {
            // The install's progress, at most once a second.
            val progress = launch {
                state.status.collect { s ->
                    if (s is SandboxStatus.Installing && gate.offer()) nm.notify(NOTIFICATION_ID, notification(s.percent))
                }
            }
            RuntimePreparer.current?.join()
            state.status.first { it !is SandboxStatus.Installing }
            progress.cancel()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun notification(percent: Int): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.runtime_preparing))
            .setProgress(100, percent, false)
            .setOngoing(true)
            .build()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "sandbox"
        const val NOTIFICATION_ID = 4711
    }
}
