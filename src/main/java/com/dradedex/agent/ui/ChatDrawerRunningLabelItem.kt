/*
 * Draws the RunningLabel row as a lazy list item and hands it the onScreens callback.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatDrawerRunningLabelItem(
    private val onScreens: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RunningLabel(onScreens)
    }
}
