/*
 * Draws the busy note as a single lazy list item: the drawer_busy string resource in the ink3
 * colour of the captured HanaColors, styled with HanaType.hint.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaType

internal class ChatDrawerBusyNoteItem(private val colors: HanaColors) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Padding is 24dp at start and end and 6dp below, with none on top, so the text sits right
        // under the item above it.
        Text(
            text = stringResource(R.string.drawer_busy),
            color = colors.ink3,
            style = HanaType.hint,
            modifier = Modifier.padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 6.dp),
        )
    }
}
