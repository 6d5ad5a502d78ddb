package com.dradedex.agent.core.trigger

import kotlinx.serialization.Serializable

/** Where one due run of a plan stands. */
@Serializable
enum class TriggerWindowState { Claimed, Dispatched, ActionDispatched, Delivered, Skipped, Failed, Unknown }

/** One due run ([dueAtMs]) of the plan [triggerId]. */
@Serializable
data class TriggerWindow(
    val triggerId: String,
    val dueAtMs: Long,
    val state: TriggerWindowState,
)
