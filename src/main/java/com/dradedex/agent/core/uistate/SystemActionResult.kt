package com.dradedex.agent.core.uistate

/**
 * What a [SystemAction] did: the port's [result], the app that [handledBy] it, whether that app's
 * screen is [showing] now, and, when the alarm state could be read ([alarmReadable]), the next
 * pending alarm after the action ([nextAlarmAfter], epoch millis, null for none).
 */
data class SystemActionResult(
    val result: ActionResult,
    val handledBy: String? = null,
    val showing: Boolean = false,
    val alarmReadable: Boolean = false,
    val nextAlarmAfter: Long? = null,
)
