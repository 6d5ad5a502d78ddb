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
 * A foreground service that keeps the process alive while the runtime installs: it starts the
 * install and stops itself once the sandbox is no longer installing.
 */
open class SandboxForeground : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, tr(R.string.runtime_preparing), NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(tr(R.string.runtime_preparing))
                .setOngoing(true)
                .build(),
        )
        val job = RuntimePreparer.ensure(this, intent?.getBooleanExtra(EXTRA_FORCE, false) == true)
        scope.launch {
            job?.join()
            SandboxState.get(this@SandboxForeground).status.first { it !is SandboxStatus.Installing }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "sandbox"
        const val NOTIFICATION_ID = 4711
        const val EXTRA_FORCE = "force"
    }
}
