package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.components.keepsKeyboard
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** Spacing of the memory page's dialogs. */
internal object Space {
    val s = 8.dp
}

/** A small grey line of help under or above a field. */
@Composable
internal fun Caption(text: String) {
    Text(text, style = HanaType.caption, color = HanaTheme.colors.ink3, modifier = Modifier.padding(horizontal = 4.dp))
}

/** A text field of the memory page's edit dialog, with an optional [placeholder]. */
@Composable
internal fun FieldInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    placeholder: String? = null,
) {
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth().keepsKeyboard(),
        singleLine = singleLine,
        placeholder = placeholder?.let { { Text(it) } },
    )
}

/** Says the stored memory could not be read and was set aside as [aside]. */
@Composable
internal fun ColumnScope.MemoryScreenBrokenNotice(aside: String?) {
    ListRow(HanaIcons.close, stringResource(R.string.memory_unavailable), aside, first = true, tone = TileTone.Bad)
}

/** The row that opens the add dialog. */
@Composable
internal fun ColumnScope.MemoryScreenAddRowContent(adding: MutableState<Boolean>) = AddRowContent(adding)(this)
