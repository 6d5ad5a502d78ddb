/*
 * Renders the network switch from ui.networkEnabled and passes each change straight to
 * onNetworkEnabled, so it only flips once the caller supplies a new ui; tests find it by the
 * mcp-enabled tag.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.testTag

internal class ComputerAccessNetworkSwitch(
    private val ui: ComputerAccessUi,
    private val onNetworkEnabled: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        com.dradedex.agent.ui.components.HanaSwitch(
            checked = ui.networkEnabled,
            onCheckedChange = onNetworkEnabled,
            modifier = androidx.compose.ui.Modifier.testTag("mcp-enabled"),
        )
    }
}
