package com.dradedex.agent.core.trigger

import kotlinx.serialization.Serializable

/**
 * One scheduled plan of a conversation: a goal run (or a plain reminder) first due at [atMs],
 * then repeating by [intervalMs] or by the daily clock time [calendarTime] in [calendarZone] on
 * [calendarWeekdays] (ISO numbers, 1 = Monday; empty = every day).
 */
@Serializable
data class TriggerDefinition(
    val id: String,
    val threadId: String,
    val goal: String,
    val atMs: Long,
    val intervalMs: Long? = null,
    /** Checked first; the goal runs only when this condition holds. */
    val conditionGoal: String? = null,
    /** Waits until the user's session is idle. */
    val requireIdleSession: Boolean = false,
    /** Delivered as is, without a model run. */
    val reminderText: String? = null,
    val calendarTime: String? = null,
    val calendarZone: String? = null,
    val calendarWeekdays: List<Int> = emptyList(),
    val enabled: Boolean = true,
    /** When the plan is next due; the first run is [atMs]. */
    val nextAtMs: Long = atMs,
)
