package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.ui.components.RowValue

/** Plain account-email value in the ChatGPT row. */
@Composable
internal fun RowScope.ChatGptEmailRow(email: String) {
    // Untoned, unlike the status value; the email is shown as passed.
    RowValue(email)
}
