package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.uistate.SystemActionResult

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Whether an alarm the agent just set shows up as the next pending alarm.
 *
 * The next pending alarm reported in the result may be a *different, earlier*
 * alarm that fires before ours, and "an alarm is pending" is not the same as
 * "our alarm exists".
 *
 * This looks for the next occurrence of the requested time and ranks against it.
 */
object AlarmCheck {

    enum class Status(val wire: String) {
        /** The next pending alarm is at the requested time. */
        VERIFIED("verified"),

        /** Something fires, but first: a different, earlier alarm shadows ours. */
        EARLIER_FIRST("earlier_alarm_first"),

        /** No pending alarm at the requested time was seen. */
        NOT_SEEN("not_seen"),

        /** The alarm state couldn't be read, so nothing can be said. */
        UNKNOWN("unknown"),
    }

    fun of(
        hour: Int,
        minute: Int,
        res: SystemActionResult,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Long = System.currentTimeMillis(),
    ): Status {
        // An unreadable state is checked first, so NOT_SEEN always means the state was read.
        if (!res.alarmReadable) return Status.UNKNOWN
        val next = res.nextAlarmAfter ?: return Status.NOT_SEEN

        val nextTime = Instant.ofEpochMilli(next).atZone(zone)
        // Only hour and minute are compared in the given zone; the pending alarm's date is
        // ignored.
        if (nextTime.hour == hour && nextTime.minute == minute) return Status.VERIFIED

        val ours = nextOccurrence(hour, minute, Instant.ofEpochMilli(now).atZone(zone))
        // At 09:00, asking for 07:30 gives tomorrow 07:30. A pending alarm at tomorrow 06:00 is
        // EARLIER_FIRST; one at 08:00 is NOT_SEEN.
        return if (next < ours) Status.EARLIER_FIRST else Status.NOT_SEEN
    }

    /** The next wall-clock occurrence of hour:minute after now, in epoch millis. */
    private fun nextOccurrence(hour: Int, minute: Int, now: ZonedDateTime): Long {
        val t = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        // A time equal to now is not after it, so it rolls to the next day.
        return (if (t.isAfter(now)) t else t.plusDays(1)).toInstant().toEpochMilli()
    }
}
