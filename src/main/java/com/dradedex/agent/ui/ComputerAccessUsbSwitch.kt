package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.platform.testTag
import kotlin.jvm.functions.Function3

/**
 * Trailing switch for the USB row. The checked value is read only from ui.usbEnabled, so it shows
 * what the caller passes in, not the last tap.
 */
internal class ComputerAccessUsbSwitch(
    private val ui: ComputerAccessUi,
    private val onUsbEnabled: (Boolean) -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    -1354959653,
                    changed,
                    -1,
                    "com.dradedex.agent.ui.ComputerAccessPage.<anonymous>.<anonymous>.<anonymous> (McpScreen.kt:151)",
                )
            }
            // onUsbEnabled receives the requested value; the switch moves only once a new ui
            // carries it.
            com.dradedex.agent.ui.components.HanaSwitch(
                checked = ui.usbEnabled,
                onCheckedChange = onUsbEnabled,
                modifier = androidx.compose.ui.Modifier.testTag("mcp-usb"),
                composer = composer,
                stableMarker = 384,
                stableMask = 8,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
