package com.dradedex.agent.core.cap.phone

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Lenient parsing for calendar time arguments. Accepts a full offset datetime
 * ("2026-07-20T10:00:00+08:00"), a bare local datetime ("2026-07-20T10:00"), an hour-only local
 * datetime ("2026-07-20T10"), or, for all-day events, a bare date ("2026-07-20"). Bare forms carry
 * no zone/offset, so they are read in [zone].
 */
internal object CalendarTime {
    /** Epoch millis, or null if [s] matches none of the accepted forms. */
    fun parse(s: String, allDay: Boolean, zone: ZoneId): Long? {
        val v = s.trim()
        // The offset form is tried first; the local forms below cannot read an offset.
        runCatching { return OffsetDateTime.parse(v).toInstant().toEpochMilli() } // full ISO with offset
        runCatching { return LocalDateTime.parse(v).atZone(zone).toInstant().toEpochMilli() } // bare ISO local date-time
        // "2026-07-20T10" becomes "2026-07-20T10:00", read as 10:00 in [zone].
        runCatching { return LocalDateTime.parse("$v:00").atZone(zone).toInstant().toEpochMilli() } // datetime missing minutes
        // A bare date is accepted only for all-day events; otherwise it returns null.
        if (allDay) runCatching { return LocalDate.parse(v).atStartOfDay(zone).toInstant().toEpochMilli() } // all-day start, midnight
        return null
    }

    /**
     * Default end when end_time is omitted, derived from the resolved start (epoch millis):
     * 24 hours later for an all-day event, an hour after start otherwise.
     */
    fun defaultEnd(begin: Long, allDay: Boolean): Long =
        begin + if (allDay) 24 * 60 * 60_000L else 60 * 60_000L
}
