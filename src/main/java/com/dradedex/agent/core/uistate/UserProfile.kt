package com.dradedex.agent.core.uistate

/** One Android profile. */
data class UserProfile(val id: Int, val name: String, val running: Boolean)
