/*
 * Draws two small token buttons, Copy and then a tonal Regenerate, with no state of its own.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable

internal class ComputerAccessTokenActions(
    private val ui: ComputerAccessUi,
    private val onCopy: (String) -> Unit,
    private val onRegenerate: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Copy is disabled while ui.token is null, and the onClick checks again, so onCopy is only
        // ever called with a non-null token.
        com.dradedex.agent.ui.components.HanaButton(
            text = androidx.compose.ui.res.stringResource(com.dradedex.agent.R.string.mcp_copy),
            onClick = { ui.token?.let(onCopy) },
            size = com.dradedex.agent.ui.components.ButtonSize.Small,
            enabled = ui.token != null,
        )
        // Regenerate stays enabled even when there is no token, and its callback receives no
        // value.
        com.dradedex.agent.ui.components.HanaButton(
            text = androidx.compose.ui.res.stringResource(com.dradedex.agent.R.string.mcp_regenerate),
            onClick = onRegenerate,
            kind = com.dradedex.agent.ui.components.ButtonKind.Tonal,
            size = com.dradedex.agent.ui.components.ButtonSize.Small,
        )
    }
}
