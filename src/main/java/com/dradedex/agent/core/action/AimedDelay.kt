package com.dradedex.agent.core.action

import kotlinx.coroutines.delay

/**
 * Waits [paced] milliseconds before an aimed action.
 */
internal suspend fun aimedDelay(paced: Long) = delay(paced)
