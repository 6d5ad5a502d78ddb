package com.dradedex.agent.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

/**
 * Small button for a guide step. The label and the action are passed through from the caller as
 * given.
 */
internal class GuideStepButton(
    private val button: String,
    private val onClick: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // This lambda takes no scope, so the skip test checks the 0x3 bits; when nothing changed
        // and the composer is skipping, the body is skipped.
        if (changed and 0x3 == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    -704921138,
                    changed,
                    -1,
                    "com.dradedex.agent.ui.GuideStep.<anonymous>.<anonymous> (McpScreen.kt:278)",
                )
            }
            com.dradedex.agent.ui.components.HanaButton(
                text = button,
                onClick = onClick,
                size = com.dradedex.agent.ui.components.ButtonSize.Small,
                composer = composer,
                stableMarker = 24576,
                stableMask = 44,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
