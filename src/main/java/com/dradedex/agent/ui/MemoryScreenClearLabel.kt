package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R

/** Label of the clear button; once the first stage is armed it asks to continue. */
internal class MemoryScreenClearLabel(private val uiState: State<com.dradedex.agent.ui.MemoryUi>) {
    @Composable
    fun Content(textButton: RowScope) {
        // Only stage 1 asks to continue; stage 0 or any other value shows the clear-all label.
        val label = if (uiState.value.clearStage == 1) {
            stringResource(R.string.chat_continue)
        } else {
            stringResource(R.string.routes_clear_all)
        }
        Text(label)
    }
}
