package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.dradedex.agent.ui.theme.HanaIcons
import kotlin.jvm.functions.Function3

/**
 * Content for the advanced-settings row. It both reads and flips advancedState, so a tap
 * recomposes every reader of that state, including this row's own title.
 */
internal class ComputerAccessAdvancedRow(
    private val advancedState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // When the changed flags report no new input and the composer is skipping, the body is
        // skipped and the earlier output is kept.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and trace end sit behind the same check, which keeps the pair balanced.
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    270880333,
                    changed,
                    -1,
                    "com.dradedex.agent.ui.ComputerAccessPage.<anonymous>.<anonymous> (McpScreen.kt:143)",
                )
            }
            // Reading advancedState.value for the title subscribes this row, so the label switches
            // between show and hide on each toggle.
            com.dradedex.agent.ui.components.ListRow(
                icon = HanaIcons.gear,
                title = androidx.compose.ui.res.stringResource(
                    if (advancedState.value) {
                        com.dradedex.agent.R.string.mcp_advanced_hide
                    } else {
                        com.dradedex.agent.R.string.mcp_advanced
                    },
                    composer,
                    0,
                ),
                desc = androidx.compose.ui.res.stringResource(
                    com.dradedex.agent.R.string.mcp_advanced_sub,
                    composer,
                    0,
                ),
                pad = true,
                // Toggles the advanced section open or closed.
                onClick = { advancedState.value = !advancedState.value },
                composer = composer,
                stableMarker = 100666374,
                stableMask = 752,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
