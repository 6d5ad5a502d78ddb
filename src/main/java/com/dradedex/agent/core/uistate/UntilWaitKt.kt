/*
 * Timing constants in milliseconds and a read count for a polling wait.
 */
@file:JvmName("UntilWaitKt")

package com.dradedex.agent.core.uistate

private const val POLL_MS: Long = 500

private const val MIN_GAP_MS: Long = 200

private const val STABLE_SLICE_MS: Long = 1500

private const val CONFIRM_READS: Int = 2
