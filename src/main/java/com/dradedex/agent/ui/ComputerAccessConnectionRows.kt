package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.dradedex.agent.ui.theme.HanaIcons
import kotlin.jvm.functions.Function3

/**
 * Builds the USB and network rows. Each row and its trailing switch share one callback, so a tap
 * on the row and a flip of the switch report the same toggle.
 */
internal class ComputerAccessConnectionRows(
    private val ui: ComputerAccessUi,
    private val onUsbEnabled: (Boolean) -> Unit,
    private val onNetworkEnabled: (Boolean) -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    1063147451,
                    changed,
                    -1,
                    "com.dradedex.agent.ui.ComputerAccessPage.<anonymous>.<anonymous> (McpScreen.kt:148)",
                )
            }
            // A row tap sends the inverse of ui.usbEnabled, the same value the switch would send.
            // The key given to rememberComposableLambda equals the trace key inside
            // ComputerAccessUsbSwitch.
            com.dradedex.agent.ui.components.ListRow(
                icon = HanaIcons.link,
                title = androidx.compose.ui.res.stringResource(
                    com.dradedex.agent.R.string.mcp_usb_title,
                    composer,
                    0,
                ),
                desc = androidx.compose.ui.res.stringResource(
                    if (ui.usbEnabled) {
                        // The description follows ui.usbEnabled: one text while on, a hint while
                        // off.
                        com.dradedex.agent.R.string.mcp_usb_on
                    } else {
                        com.dradedex.agent.R.string.mcp_usb_off_sub
                    },
                    composer,
                    0,
                ),
                pad = true,
                onClick = { onUsbEnabled(!ui.usbEnabled) },
                trailing = androidx.compose.runtime.internal.rememberComposableLambda(
                    -1354959653,
                    true,
                    ComputerAccessUsbSwitch(ui = ui, onUsbEnabled = onUsbEnabled),
                    composer,
                    0x36,
                ),
                composer = composer,
                stableMarker = 805309446,
                stableMask = 240,
            )
            // Unlike the USB row, this row passes no pad argument. Its description stays fixed
            // whatever ui.networkEnabled is. Its lambda key equals the trace key inside
            // ComputerAccessNetworkSwitch.
            com.dradedex.agent.ui.components.ListRow(
                icon = HanaIcons.desktop,
                title = androidx.compose.ui.res.stringResource(
                    com.dradedex.agent.R.string.mcp_network_title,
                    composer,
                    0,
                ),
                desc = androidx.compose.ui.res.stringResource(
                    com.dradedex.agent.R.string.mcp_network_scope,
                    composer,
                    0,
                ),
                onClick = { onNetworkEnabled(!ui.networkEnabled) },
                trailing = androidx.compose.runtime.internal.rememberComposableLambda(
                    -1731398190,
                    true,
                    ComputerAccessNetworkSwitch(ui = ui, onNetworkEnabled = onNetworkEnabled),
                    composer,
                    0x36,
                ),
                composer = composer,
                stableMarker = 805306374,
                stableMask = 248,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
