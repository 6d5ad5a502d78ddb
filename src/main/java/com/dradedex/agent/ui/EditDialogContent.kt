/*
 * Lays out the memory edit form: an optional kind picker above a content field and a keywords
 * field. Each control writes straight into the state it was given. The dialog that owns those
 * states reads the edited values back from them.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.SegmentedControl
import com.dradedex.agent.ui.components.keepsKeyboard

/**
 * kind holds the index of the chosen option in KIND_NAMES. text and words hold the field contents
 * exactly as typed.
 */
class EditDialogContent(
    private val withKind: Boolean,
    private val kind: MutableIntState,
    private val text: MutableState<String>,
    private val words: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // When withKind is false the picker is not drawn, and kind keeps whatever value it
            // came in with.
            if (withKind) {
                // The three tags name fact, preference and procedure in that order. They line up
                // with KIND_NAMES only if its entries follow the same order.
                SegmentedControl(
                    options = KIND_NAMES,
                    selected = kind.intValue,
                    onSelect = { kind.intValue = it },
                    modifier = Modifier.padding(bottom = 8.dp),
                    tags = listOf("memory-kind-fact", "memory-kind-preference", "memory-kind-procedure"),
                )
            }
            OutlinedTextField(value = text.value,
                onValueChange = { text.value = it },
                label = {
                    Text(stringResource(R.string.memory_label_content))
                },
                modifier = keepsKeyboard(Modifier.fillMaxWidth())
                    .testTag("memory-content"),
            )
            // Keywords are held as one string exactly as typed, and this form does no splitting or
            // trimming. The top padding sits inside keepsKeyboard, and the test tag is added after
            // it.
            OutlinedTextField(value = words.value,
                onValueChange = { words.value = it },
                label = {
                    Text(stringResource(R.string.memory_label_keywords))
                },
                modifier = keepsKeyboard(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                ).testTag("memory-keywords"),
            )
        }
    }
}
