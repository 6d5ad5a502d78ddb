package com.dradedex.agent.mcp

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.task.TaskService

/**
 * Computer access over USB as the computer turns it on or off: the wrapper script
 * ([com.dradedex.agent.core.mcp.McpUsb.script]) starts this service with
 * [McpRuntime.ACTION_USB_ON] or [McpRuntime.ACTION_USB_OFF]. On turns USB access on, and the
 * runtime writes the info file of this boot; off renews the token and turns access off, and the
 * info file goes. The service stops once the action is done.
 */
class McpService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started as a foreground service, it enters the foreground before anything else.
        TaskService.ensureChannels(this)
        val notice = Notification.Builder(this, TaskService.PROGRESS_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.mcp_usb_title))
            .build()
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIFICATION_ID, notice)
            }
        }.onFailure { Log.w(TAG, "computer access service could not enter the foreground", it) }
        val mcp = (application as HanaApp).mcp
        when (intent?.action) {
            McpRuntime.ACTION_USB_ON -> mcp.setUsbEnabled(true)
            McpRuntime.ACTION_USB_OFF -> {
                // The token is renewed first, so the info file is gone only once the old token is refused.
                mcp.regenerateToken()
                mcp.setUsbEnabled(false)
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private companion object {
        const val TAG = "HanaMcp"
        const val NOTIFICATION_ID = 30003
    }
}
