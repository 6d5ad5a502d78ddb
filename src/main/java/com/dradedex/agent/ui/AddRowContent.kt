/*
 * Draws one accent-styled "add" row inside a column. Tapping it sets the shared adding flag to
 * true, and the code holding that state reacts to the change.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

class AddRowContent(private val adding: MutableState<Boolean>) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {

        // The row is marked first so it draws as the head of its group. A click only ever sets the
        // flag to true; nothing here sets it back to false.
        ListRow(
            leadingIcon = HanaIcons.plus,
            title = stringResource(R.string.memory_add),
            tone = TileTone.Accent,
            titleColor = HanaTheme.colors.accent,
            first = true,
            onClick = { adding.value = true },
        )
    }
}
