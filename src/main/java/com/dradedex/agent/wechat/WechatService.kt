package com.dradedex.agent.wechat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.dradedex.agent.HanaApp

/**
 * Keeps the WeChat channel's polling alive in the foreground while it is bound and enabled;
 * stops itself when it is not.
 */
class WechatService : Service() {
    private val runtime: WechatRuntime get() = (application as HanaApp).wechat

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "WeChat", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle("WeChat")
                .setOngoing(true)
                .build(),
        )
        if (!runtime.sync()) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        runtime.stop()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "wechat"
        const val NOTIFICATION_ID = 4_201
    }
}
