/*
 * Renders the USB switch from ui.usbEnabled and hands each change straight to onUsbEnabled, so it
 * only flips when the caller passes a new ui; tests find it by the mcp-usb tag.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.testTag

internal class ComputerAccessUsbSwitch(
    private val ui: ComputerAccessUi,
    private val onUsbEnabled: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        com.dradedex.agent.ui.components.HanaSwitch(
            checked = ui.usbEnabled,
            onCheckedChange = onUsbEnabled,
            modifier = androidx.compose.ui.Modifier.testTag("mcp-usb"),
        )
    }
}
