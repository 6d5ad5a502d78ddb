package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.components.ValueTone

/** The accessibility row's value on the phone operations page. */
@Composable
internal fun RowScope.PhoneOpsAccessibilityContent(value: String, tone: ValueTone) = PhoneOpsAccessibilityValue(value, tone)(this)

/** The phone helper row's value: a reconnect prompt when one may help, else its status; then a chevron. */
@Composable
internal fun RowScope.PhoneOpsShellContent(reconnect: Boolean, value: String, tone: ValueTone) {
    PhoneOpsReconnectValue(reconnect, value, tone)(this)
    RowChevron()
}

/** The notifications row's value and chevron. */
@Composable
internal fun RowScope.PhoneOpsNotificationContent(value: String, tone: ValueTone) = PhoneOpsNotificationValue(value, tone)(this)
