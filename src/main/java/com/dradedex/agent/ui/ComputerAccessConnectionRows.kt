/*
 * Builds the two connection rows, USB first and then network, each pairing a tappable list row
 * with a trailing switch that reads the same ComputerAccessUi flag. Nothing is stored here: the
 * row tap and the switch both hand the requested new value to the callback, so the caller must
 * supply an updated ui before either control changes on screen.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.theme.HanaIcons

internal class ComputerAccessConnectionRows(
    private val ui: ComputerAccessUi,
    private val onUsbEnabled: (Boolean) -> Unit,
    private val onNetworkEnabled: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A row tap sends the inverse of ui.usbEnabled, the same value the switch would send.
        com.dradedex.agent.ui.components.ListRow(
            icon = HanaIcons.link,
            title = androidx.compose.ui.res.stringResource(com.dradedex.agent.R.string.mcp_usb_title),
            subtitle = androidx.compose.ui.res.stringResource(
                if (ui.usbEnabled) {
                    // The USB subtitle follows the flag, showing the on text when enabled and the
                    // off explanation otherwise; only this row is marked as first in the list.
                    com.dradedex.agent.R.string.mcp_usb_on
                } else {
                    com.dradedex.agent.R.string.mcp_usb_off_sub
                },
            ),
            first = true,
            onClick = { onUsbEnabled(!ui.usbEnabled) },
            trailing = { ComputerAccessUsbSwitch(ui = ui, onUsbEnabled = onUsbEnabled)(this) },
        )
        // This row's description stays fixed whatever ui.networkEnabled is.
        com.dradedex.agent.ui.components.ListRow(
            icon = HanaIcons.desktop,
            title = androidx.compose.ui.res.stringResource(com.dradedex.agent.R.string.mcp_network_title),
            subtitle = androidx.compose.ui.res.stringResource(com.dradedex.agent.R.string.mcp_network_scope),
            onClick = { onNetworkEnabled(!ui.networkEnabled) },
            trailing = { ComputerAccessNetworkSwitch(ui = ui, onNetworkEnabled = onNetworkEnabled)(this) },
        )
    }
}
