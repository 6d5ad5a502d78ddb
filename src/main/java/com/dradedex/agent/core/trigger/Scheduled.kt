package com.dradedex.agent.core.trigger

/**
 * The outcome of saving a plan: [onTime] when an exact alarm backs it, and, when it does not,
 * whether the user was just shown the way to grant the permission.
 */
data class Scheduled(
    val onTime: Boolean,
    val userNotified: Boolean,
)
