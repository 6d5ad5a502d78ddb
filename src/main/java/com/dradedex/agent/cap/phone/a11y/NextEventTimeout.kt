/*
 * Waits up to timeoutMs for the next screen event and returns null on timeout.
 */
package com.dradedex.agent.cap.phone.a11y

import com.dradedex.agent.core.uistate.ScreenEvent
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun AndroidScreen.nextEventTimeout(
    kind: String?,
    timeoutMs: Long,
    packageName: String?
): ScreenEvent? {
    // Notification waits skip the display check, while other kinds need a display.
    if (kind == "notification") {
        return withTimeoutOrNull(timeoutMs) { nextEventNotification(packageName) }
    }
    return if (!hasDisplay) null
    else withTimeoutOrNull(timeoutMs) { nextEventFirstEvent(packageName, kind) }
}
