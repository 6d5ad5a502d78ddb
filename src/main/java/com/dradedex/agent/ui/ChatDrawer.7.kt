package com.dradedex.agent.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.chat.DeleteImpact
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.ui.components.KeyboardDismissArea

internal val NavShape = RoundedCornerShape(14.dp)

@Composable
internal fun RenameConversationDialog(
    title: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts with the whole title selected so typing replaces it.
    val text = remember(title) {
        // Keyed on title, so a new title discards any edits. For "Notes" the selection is 0..5.
        mutableStateOf(TextFieldValue(title, TextRange(0, title.length)))
    }
    val focus = remember { FocusRequester() }
    // The requester may not be attached yet on the first frame, and requestFocus throws then.
    // runCatching lets the dialog open without focus instead of crashing. Keyed on Unit, it runs
    // once per dialog.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Blank input disables saving. Saved names are trimmed, so " a " becomes "a".
    val canSave = text.value.text.isNotBlank()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.rename_conversation_title)) },
        text = {
            KeyboardDismissArea {
                // The IME Done action ignores the button's enabled flag, so canSave is checked
                // again here. Otherwise a blank name could be saved.
                val submit = {
                    if (canSave) onSave(text.value.text.trim())
                }
                StyledField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    placeholder = stringResource(R.string.rename_conversation_hint),
                    focusRequester = focus,
                    bringIntoView = true,
                    imeAction = ImeAction.Done,
                    onImeAction = submit,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(text.value.text.trim()) },
                enabled = canSave,
                modifier = Modifier.testTag("confirm-rename-conversation"),
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

@Composable
internal fun DeleteConversationDialog(
    title: String,
    impact: DeleteImpact,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The body line always comes first. The running-task and schedule lines are appended only when
    // they apply, so zero schedules adds no line.
    val message = buildString {
        append(stringResource(R.string.drawer_delete_body, title))
        if (impact.runningTask) append("\n").append(stringResource(R.string.drawer_delete_running))
        if (impact.schedules > 0) {
            append("\n").append(trPlural(R.plurals.drawer_delete_schedules, impact.schedules))
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.drawer_delete_title)) },
        text = {
            Text(message, Modifier.testTag("delete-conversation-body"))
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("confirm-delete-conversation"),
            ) { Text(stringResource(R.string.drawer_delete_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
