package com.dradedex.agent.core.trigger

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val zone = ZoneId.of("Europe/Berlin")
    private fun at(s: String) = ZonedDateTime.of(java.time.LocalDateTime.parse(s), zone).toInstant().toEpochMilli()

    @Test
    fun nextSlotIsStrictlyLaterAndOnAnAllowedWeekday() {
        // Wednesday 2026-03-04 09:00: the 08:30 slot of today has passed, tomorrow's is next.
        assertEquals(at("2026-03-05T08:30"), nextCalendarAt("08:30", "Europe/Berlin", emptyList(), at("2026-03-04T09:00")))
        // Exactly at the slot: the next one, not the same one.
        assertEquals(at("2026-03-05T08:30"), nextCalendarAt("08:30", "Europe/Berlin", emptyList(), at("2026-03-04T08:30")))
        // Mondays only (ISO 1): next Monday.
        assertEquals(at("2026-03-09T08:30"), nextCalendarAt("08:30", "Europe/Berlin", listOf(1), at("2026-03-04T07:00")))
    }
}
