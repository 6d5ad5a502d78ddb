package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.dradedex.agent.ui.theme.HanaIcons
import kotlin.jvm.functions.Function3

/**
 * Token row followed by its action buttons in the enclosing column.
 */
internal class ComputerAccessTokenRow(
    private val ui: ComputerAccessUi,
    private val onCopy: (String) -> Unit,
    private val onRegenerate: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Skipped when the changed flags show no new input and the composer is skipping.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    1470571456,
                    changed,
                    -1,
                    "com.dradedex.agent.ui.ComputerAccessPage.<anonymous>.<anonymous> (McpScreen.kt:162)",
                )
            }
            // For "abcdefghijklmnop" the title is "abcdef…mnop". A short token repeats characters:
            // "abc" gives "abc…abc". A null token gives just "…".
            com.dradedex.agent.ui.components.ListRow(
                icon = HanaIcons.key,
                // Shortened token: first 6 and last 4 characters.
                title = ui.token?.let { it.take(6) + "…" + it.takeLast(4) } ?: "…",
                pad = true,
                composer = composer,
                stableMarker = 3078,
                stableMask = 1012,
            )
            // The actions lambda key equals the trace key inside ComputerAccessTokenActions.
            com.dradedex.agent.ui.components.RowActions(
                actions = androidx.compose.runtime.internal.rememberComposableLambda(
                    495066449,
                    true,
                    ComputerAccessTokenActions(
                        ui = ui,
                        onCopy = onCopy,
                        onRegenerate = onRegenerate,
                    ),
                    composer,
                    0x36,
                ),
                composer = composer,
                stableMarker = 48,
                stableMask = 1,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
