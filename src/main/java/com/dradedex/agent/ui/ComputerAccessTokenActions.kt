package com.dradedex.agent.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

/**
 * Copy and regenerate buttons placed beside the token row.
 */
internal class ComputerAccessTokenActions(
    private val ui: ComputerAccessUi,
    private val onCopy: (String) -> Unit,
    private val onRegenerate: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // This lambda takes no scope, so the skip test checks the 0x3 bits instead of 0x11.
        if (changed and 0x3 == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    495066449,
                    changed,
                    -1,
                    "com.dradedex.agent.ui.ComputerAccessPage.<anonymous>.<anonymous>.<anonymous> (McpScreen.kt:164)",
                )
            }
            // Copy is disabled while ui.token is null, and onClick checks for null again, so
            // onCopy only ever receives a non-null token.
            com.dradedex.agent.ui.components.HanaButton(
                text = androidx.compose.ui.res.stringResource(
                    com.dradedex.agent.R.string.mcp_copy,
                    composer,
                    0,
                ),
                onClick = { ui.token?.let(onCopy) },
                size = com.dradedex.agent.ui.components.ButtonSize.Small,
                enabled = ui.token != null,
                composer = composer,
                stableMarker = 24576,
                stableMask = 12,
            )
            // Regenerate has no enabled condition, so it stays available even when ui.token is
            // null.
            com.dradedex.agent.ui.components.HanaButton(
                text = androidx.compose.ui.res.stringResource(
                    com.dradedex.agent.R.string.mcp_regenerate,
                    composer,
                    0,
                ),
                onClick = onRegenerate,
                kind = com.dradedex.agent.ui.components.ButtonKind.Tonal,
                size = com.dradedex.agent.ui.components.ButtonSize.Small,
                composer = composer,
                stableMarker = 27648,
                stableMask = 36,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
