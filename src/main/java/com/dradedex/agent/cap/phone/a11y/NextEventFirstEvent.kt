/*
 * Suspends until the first accessibility event on this screen's display passes nextEventMatcher,
 * then condenses it into a ScreenEvent.
 */
package com.dradedex.agent.cap.phone.a11y

import android.view.accessibility.AccessibilityEvent
import com.dradedex.agent.core.uistate.ScreenEvent
import kotlinx.coroutines.flow.first

internal suspend fun AndroidScreen.nextEventFirstEvent(
    packageName: String?,
    kind: String?
): ScreenEvent {
    val e =
        a11y.eventsFor(displayId).first(nextEventMatcher(packageName, kind))
    val eventKind = AccessibilityEvent.eventTypeToString(e.eventType)
    val pkg = e.packageName?.toString()
    // The event's text parts are joined with spaces and capped at 2000 characters.
    val summary = e.text.joinToString(" ").take(2000)
    return ScreenEvent(eventKind, pkg, summary)
}
