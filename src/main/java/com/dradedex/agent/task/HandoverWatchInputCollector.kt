/*
 * Feeds each accessibility event into the handover activity counter.
 */
package com.dradedex.agent.task

import android.view.accessibility.AccessibilityEvent
import com.dradedex.agent.takeover.HandoverActivityCounter
import kotlinx.coroutines.flow.FlowCollector

internal class HandoverWatchInputCollector(
    private val counter: HandoverActivityCounter,
) : FlowCollector<AccessibilityEvent> {
    override suspend fun emit(value: AccessibilityEvent) {
        // Passes 0 first and, last, the window id paired with the source hash, or null when the
        // event has no source.
        counter.onEvent(
            0,
            value.packageName,
            value.eventType,
            value.className,
            value.eventTime,
            value.windowId to value.source?.hashCode(),
        )
    }
}
