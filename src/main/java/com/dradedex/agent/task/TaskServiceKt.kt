package com.dradedex.agent.task

import android.app.Notification

// GROUP_ALERT_SUMMARY keeps the group's members from alerting; the quiet
// group gives the notification a group to belong to.
private const val QUIET_GROUP = "com.dradedex.agent.quiet"

/**
 * Every notification built with this joins the one shared quiet group.
 */
fun Notification.Builder.alertQuietly(): Notification.Builder =
    setGroup(QUIET_GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
