package com.dradedex.agent.core.uistate

/** A job the phone's own apps do from an intent (the clock, the calendar), asked of the screen port. */
sealed interface SystemAction {
    /** Starts a countdown of [seconds] in the clock app, with an optional [label]. */
    data class SetTimer(val seconds: Int, val label: String?) : SystemAction

    /** Opens the clock app's list of alarms. */
    data object ShowAlarms : SystemAction

    /** Opens the calendar's new-event editor prefilled; the person saves. */
    data class AddCalendarEvent(
        val title: String,
        val startMillis: Long,
        val endMillis: Long,
        val allDay: Boolean,
        val location: String?,
        val description: String?,
    ) : SystemAction
}
