/*
 * Shows one trace archive's "send" row, a dialog that collects an OTLP endpoint and one header,
 * and a status line for the latest attempt. The send status lives in a TraceSendState fetched from
 * the view tree's ViewModelStoreOwner, while dialog visibility and the typed text are composition
 * state. A click opens the dialog unless the state reports busy. The confirm button is enabled
 * only when OtlpSender accepts both the URL and the header pair. Confirming closes the dialog and
 * hands the inputs to state.send, and state.receipt and state.failed then choose the message shown
 * under the row.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeViewModelStoreOwner

import com.dradedex.agent.R
import com.dradedex.agent.core.trace.TraceArchive
import com.dradedex.agent.record.OtlpReceipt
import com.dradedex.agent.record.OtlpSender
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaType

/** Row that sends one trace archive to an OTLP endpoint entered in a dialog and shows the outcome below it. */
@Composable
fun TraceSendRow(archive: TraceArchive) {
    // checkNotNull throws IllegalStateException when no ViewModelStoreOwner is attached to this
    // view's tree, so the row cannot render outside one.
    val owner = checkNotNull(LocalView.current.findViewTreeViewModelStoreOwner())
    // The state is re-fetched only when the owner or the run id changes.
    val state = remember(owner, archive.runId) {
        // The key embeds the run id, so each archive gets its own TraceSendState from the same
        // owner; run "r1" uses "otlp-send:r1".
        ViewModelProvider(owner).get("otlp-send:${archive.runId}", TraceSendState::class.java)
    }
    // This is plain remember state keyed on the run id, so it resets to hidden whenever the row is
    // shown for another archive.
    var showDialog by remember(archive.runId) { mutableStateOf(false) }
    // While state.busy is true, onClick is null, so the row cannot reopen the dialog during a
    // send.
    ListRow(
        null,
        headline = stringResource(R.string.trace_send),
        supporting = stringResource(R.string.trace_network_hint),
        onClick = if (state.busy) null else { { showDialog = true } },
        trailing = {},
    )
    // A null result means no status line is drawn; Rejected adds its span count and HttpError its
    // status code to the message.
    when (val receipt = state.receipt) {
        OtlpReceipt.Accepted -> stringResource(R.string.trace_sent)
        OtlpReceipt.AcceptedWithWarning -> stringResource(R.string.trace_sent_warning)
        is OtlpReceipt.Rejected -> stringResource(R.string.trace_rejected, receipt.spans)
        is OtlpReceipt.HttpError -> stringResource(R.string.trace_http_error, receipt.code)
        // With no receipt, the failed flag decides between the failure text and nothing.
        null -> if (state.failed) stringResource(R.string.trace_send_failed) else null
    }?.let {
        Text(
            it,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            style = HanaType.hint,
        )
    }
    if (showDialog) {
        // These values are remembered inside the if block, so closing the dialog discards them and
        // the next opening starts over.
        var url by remember { mutableStateOf("") }
        // The header name starts as "Authorization", while the URL and header value start empty.
        var authName by remember { mutableStateOf("Authorization") }
        var authValue by remember { mutableStateOf("") }
        // Both checks run again on every recomposition, so the error flags and the confirm button
        // follow each keystroke.
        val endpointReady = OtlpSender.endpoint(url) != null
        val authReady = OtlpSender.validHeader(authName, authValue)
        // Confirm hides the dialog before calling send, and it stays disabled until both checks
        // pass.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(stringResource(R.string.trace_send_dialog_title)) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // The URL shows an error only once it is non-blank, so an empty field opened
                    // fresh is not flagged even though confirm stays disabled.
                    OutlinedTextField(
                        value = url,
                        onValueChange = { url = it },
                        modifier = Modifier.testTag("trace-endpoint"),
                        label = { Text(stringResource(R.string.trace_endpoint)) },
                        supportingText = { Text(stringResource(R.string.trace_endpoint_hint)) },
                        isError = url.isNotBlank() && !endpointReady,
                        singleLine = true,
                    )
                    // The name and value fields share one validity flag, so an invalid pair marks
                    // both fields.
                    OutlinedTextField(
                        value = authName,
                        onValueChange = { authName = it },
                        modifier = Modifier.testTag("trace-auth-name"),
                        label = { Text(stringResource(R.string.trace_auth_name)) },
                        isError = !authReady,
                        singleLine = true,
                    )
                    // The value is masked, and the keyboard is set to password type with
                    // autocorrect off.
                    OutlinedTextField(
                        value = authValue,
                        onValueChange = { authValue = it },
                        modifier = Modifier.testTag("trace-auth-value"),
                        label = { Text(stringResource(R.string.trace_auth_value)) },
                        isError = !authReady,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            autoCorrectEnabled = false,
                        ),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        state.send(archive, url, authName, authValue)
                    },
                    enabled = endpointReady && authReady,
                ) { Text(stringResource(R.string.record_continue)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    // Cancel only hides the dialog, and the typed values are dropped along with
                    // it.
                    Text(stringResource(R.string.record_cancel))
                }
            },
        )
    }
}
