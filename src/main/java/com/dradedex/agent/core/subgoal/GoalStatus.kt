/*
 * Lifecycle states a tracked sub-goal moves through.
 */
package com.dradedex.agent.core.subgoal

import kotlinx.serialization.Serializable

/**
 * The progress tree shows SKIPPED as "[ ]", the same as PENDING.
 */
@Serializable
enum class GoalStatus { PENDING, IN_PROGRESS, COMPLETED, FAILED, SKIPPED }
