package com.dradedex.agent.cap.phone.setup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import com.dradedex.agent.R

/**
 * Posts the pairing notification: a heads-up prompt with a reply field for the Wireless debugging
 * code (delivered to the pairing receiver), or the "pairing" progress line.
 */
object PairingNotifier {
    private const val NOTIFICATION_ID = 7301
    private const val RECEIVER = "com.dradedex.agent.setup.PairingCodeReceiver"
    private const val CHANNEL_NAME = "Phone pairing"

    /** Keys the receiver reads ([PairingCodeInput]). */
    const val KEY_CODE = "pairing_code"
    const val KEY_PORT = "pairing_port"

    /** How long the progress line may stay up if nothing replaces it. */
    private const val WORKING_TIMEOUT_MS = 60_000L

    /** The channel to post on, creating the next versioned one when the plan says so. */
    internal fun ensureChannel(context: Context): ChannelPlan {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val plan = PairingChannel.plan(
            nm.notificationChannels.map { ChannelSnapshot(it.id, it.importance, userSet(it)) },
        )
        if (plan is ChannelPlan.Create) {
            nm.createNotificationChannel(NotificationChannel(plan.id, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH))
        }
        return plan
    }

    /** A lowered importance that differs from what the app asked for was set by the user. */
    private fun userSet(channel: NotificationChannel): Boolean =
        channel.importance != NotificationManager.IMPORTANCE_HIGH

    fun show(context: Context, notice: PairingNotice) {
        val channel = ensureChannel(context).id
        val builder = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setCategory(Notification.CATEGORY_STATUS)
        when (notice) {
            is PairingNotice.EnterCode -> {
                val reply = Intent().setClassName(context, RECEIVER).setPackage(context.packageName)
                notice.port?.let { reply.putExtra(KEY_PORT, it) }
                val pending = PendingIntent.getBroadcast(
                    context, 0, reply,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                val input = RemoteInput.Builder(KEY_CODE).setLabel("Pairing code").build()
                builder.setContentTitle("Enter the Wi-Fi pairing code")
                    .setContentText(notice.error ?: "Type the six-digit code shown in Wireless debugging.")
                    .setOnlyAlertOnce(false)
                    .addAction(
                        Notification.Action.Builder(null, "Enter code", pending).addRemoteInput(input).build(),
                    )
            }
            PairingNotice.Working -> builder.setContentTitle("Pairing with this phone…")
                .setProgress(0, 0, true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(WORKING_TIMEOUT_MS)
        }
        context.getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, builder.build())
    }

    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.cancel(NOTIFICATION_ID)
    }
}
