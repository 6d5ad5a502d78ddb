package com.dradedex.agent.core.trigger

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * The first moment after [notBeforeMs] at the clock time [time] ("HH:mm") in [zone] on one of
 * [weekdays] (ISO 1 = Monday .. 7 = Sunday; empty = any day), in epoch milliseconds.
 */
fun nextCalendarAt(time: String, zone: String, weekdays: List<Int>, notBeforeMs: Long): Long {
    val clock = LocalTime.parse(time)
    val z = ZoneId.of(zone)
    var day = Instant.ofEpochMilli(notBeforeMs).atZone(z).toLocalDate()
    // Eight days cover every weekday set, whatever today is.
    repeat(8) {
        val at = day.atTime(clock).atZone(z).toInstant().toEpochMilli()
        if (at > notBeforeMs && (weekdays.isEmpty() || day.dayOfWeek.value in weekdays)) return at
        day = day.plusDays(1)
    }
    error("no calendar slot for $weekdays")
}
