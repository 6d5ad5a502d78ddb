/*
 * Draws one small button whose label text and click action are both supplied by the caller, with
 * no state of its own.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable

internal class GuideStepButton(
    private val button: String,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        com.dradedex.agent.ui.components.HanaButton(
            text = button,
            onClick = onClick,
            size = com.dradedex.agent.ui.components.ButtonSize.Small,
        )
    }
}
