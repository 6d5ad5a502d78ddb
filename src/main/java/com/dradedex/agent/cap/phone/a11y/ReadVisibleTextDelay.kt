/*
 * Suspends the caller for delayMs milliseconds and touches no screen state.
 */
package com.dradedex.agent.cap.phone.a11y

import kotlinx.coroutines.delay

internal suspend fun AndroidScreen.readVisibleTextDelay(delayMs: Long) {
    delay(delayMs)
}
