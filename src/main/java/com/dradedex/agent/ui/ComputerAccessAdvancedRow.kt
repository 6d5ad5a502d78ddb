/*
 * Draws one list row bound to a caller-owned Boolean MutableState. A tap flips the value, and
 * because the title reads it during composition, the row recomposes with the matching label.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dradedex.agent.ui.theme.HanaIcons

internal class ComputerAccessAdvancedRow(
    private val advancedState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        com.dradedex.agent.ui.components.ListRow(
            icon = HanaIcons.gear,
            title = androidx.compose.ui.res.stringResource(
                if (advancedState.value) {
                    // True picks the hide label and false picks the plain one, while the subtitle
                    // is the same in both states.
                    com.dradedex.agent.R.string.mcp_advanced_hide
                } else {
                    com.dradedex.agent.R.string.mcp_advanced
                },
            ),
            subtitle = androidx.compose.ui.res.stringResource(com.dradedex.agent.R.string.mcp_advanced_sub),
            // Toggles the advanced section open or closed.
            onClick = { advancedState.value = !advancedState.value },
        )
    }
}
