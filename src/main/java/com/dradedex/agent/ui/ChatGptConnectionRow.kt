package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

/** Toned status value in the ChatGPT row: signed out, listing, failed or signed in. */
@Composable
internal fun RowScope.ChatGptConnectionRow(signedIn: Boolean, state: ListState) {
    // Order matters: signed-out wins over any list state, and signed-in shows only when neither
    // listing nor failed.
    when {
        !signedIn -> RowValue(ModelsCopy.CHATGPT_SIGNED_OUT, ValueTone.Warn)
        state == ListState.Running -> RowValue(ModelsCopy.LISTING)
        state is ListState.Failed -> RowValue(ModelsCopy.LIST_FAILED, ValueTone.Bad)
        else -> RowValue(ModelsCopy.CHATGPT_SIGNED_IN, ValueTone.Ok)
    }
}
