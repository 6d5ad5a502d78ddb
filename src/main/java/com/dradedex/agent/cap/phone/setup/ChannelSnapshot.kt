package com.dradedex.agent.cap.phone.setup

/** The bits of a notification channel we care about. Plain data so the planner is pure & testable. */
internal data class ChannelSnapshot(
    val id: String,
    val importance: Int,
    val userSet: Boolean,
)
