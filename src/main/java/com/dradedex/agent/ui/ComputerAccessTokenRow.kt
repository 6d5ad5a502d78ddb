/*
 * Shows the access token as a shortened key row, followed by the copy and regenerate actions built
 * by ComputerAccessTokenActions.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.theme.HanaIcons

internal class ComputerAccessTokenRow(
    private val ui: ComputerAccessUi,
    private val onCopy: (String) -> Unit,
    private val onRegenerate: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // For a token such as abcdef1234wxyz the title becomes abcdef…wxyz, and with a null token
        // it is only the ellipsis.
        com.dradedex.agent.ui.components.ListRow(
            icon = HanaIcons.key,
            // Shortened token: first 6 and last 4 characters.
            title = ui.token?.let { it.take(6) + "…" + it.takeLast(4) } ?: "…",
        )
        com.dradedex.agent.ui.components.RowActions {
            ComputerAccessTokenActions(ui = ui, onCopy = onCopy, onRegenerate = onRegenerate)()
        }
    }
}
