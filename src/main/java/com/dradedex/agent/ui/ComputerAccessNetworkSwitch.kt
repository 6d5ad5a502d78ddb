package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.platform.testTag
import kotlin.jvm.functions.Function3

/**
 * Trailing switch for the network row. The checked value is read only from ui.networkEnabled, so
 * it reflects the caller's state, not the last tap.
 */
internal class ComputerAccessNetworkSwitch(
    private val ui: ComputerAccessUi,
    private val onNetworkEnabled: (Boolean) -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    -1731398190,
                    changed,
                    -1,
                    "com.dradedex.agent.ui.ComputerAccessPage.<anonymous>.<anonymous>.<anonymous> (McpScreen.kt:155)",
                )
            }
            // onNetworkEnabled receives the requested value; the switch moves only once a new ui
            // carries it.
            com.dradedex.agent.ui.components.HanaSwitch(
                checked = ui.networkEnabled,
                onCheckedChange = onNetworkEnabled,
                modifier = androidx.compose.ui.Modifier.testTag("mcp-enabled"),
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
