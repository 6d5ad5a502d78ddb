/*
 * Renders a settings section for device access: a switch that turns it on or off, a row showing
 * the stored credential's state, a button to clear the credential, and an inline editor for
 * setting a new PIN or password. The section reads settings.config as Compose state. Every write
 * (setEnabled, clearCredential, setCredential) goes through the local change helper, which runs it
 * on the IO dispatcher, allows one write at a time through busy, and records failure in failed for
 * the closing footer. While the editor is open, the host window gets the secure flag; on dispose
 * the flag is removed only if it was not already set.
 */
package com.dradedex.agent.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.dradedex.agent.R
import com.dradedex.agent.core.device.CredentialKind
import com.dradedex.agent.core.device.DeviceCredential
import com.dradedex.agent.settings.DeviceAccessSettings
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.InputRow
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RadioRow
import com.dradedex.agent.ui.components.RowActions
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DeviceAccessSection(settings: DeviceAccessSettings) {
    val configState by settings.config.collectAsState()
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf(false) }
    var kind by remember { mutableStateOf(CredentialKind.Pin) }
    var credential by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // Runs the action on the IO dispatcher, tracking progress in busy and failure in failed.
    fun change(action: () -> Unit, done: () -> Unit = {}) {
        // A tap that arrives while a write is running is dropped, not queued; busy also disables
        // the controls below.
        if (busy) return
        busy = true
        failed = false
        scope.launch {
            try {
                withContext(Dispatchers.IO) { action() }
                // done runs only when action returned without throwing, so a failed save keeps the
                // editor and its typed values open.
                done()
            } catch (cancelled: CancellationException) {
                // Cancellation, for example when the composition leaves and its scope is
                // cancelled, is rethrown rather than reported as a failed save.
                throw cancelled
            } catch (_: Exception) {
                // The exception itself is discarded; only the flag is kept, and it shows the
                // footer at the end of the section until the next change resets it.
                failed = true
            } finally {
                // Runs on success, failure and cancellation, so controls are never left disabled.
                busy = false
            }
        }
    }

    // Both fields are wiped on save and on cancel, so a typed secret does not stay in state once
    // the editor closes.
    fun closeEditor() {
        credential = ""
        confirm = ""
        editing = false
    }

    val context = LocalContext.current
    // Null when no Activity is found along the wrapper chain, in which case the effect below
    // changes nothing.
    val host = context.activity()?.window
    // Keeps the credential editor out of screenshots while it is open.
    DisposableEffect(editing, host) {
        // Read before this effect adds the flag, for example flags 0x2000 give 0x2000 & 0x2000 ≠
        // 0, true, so dispose leaves an already secure window alone.
        val originalSecure = host?.attributes?.flags?.and(FLAG_SECURE) != 0
        // Captures the value this run acted on, so onDispose undoes only what this run added when
        // editing later flips to false.
        val secured = editing
        if (secured) host?.addFlags(FLAG_SECURE)
        onDispose { if (secured && !originalSecure) host?.clearFlags(FLAG_SECURE) }
    }

    GroupLabel(stringResource(R.string.device_access_group))
    GroupCard {
        ListRow(
            icon = HanaIcons.desktop,
            title = stringResource(R.string.device_access_title),
            sub = stringResource(R.string.device_access_sub),
            first = true,
            trailing = {
                HanaSwitch(
                    checked = configState.enabled,
                    onCheckedChange = { requested ->
                        change({ settings.setEnabled(requested) })
                    },
                    modifier = Modifier.testTag("device-access-enabled"),
                    enabled = !busy,
                )
            },
        )
        // Blocked takes priority over the stored kind, and a null kind means no credential is
        // stored.
        val status = when {
            configState.blocked -> R.string.device_access_blocked
            configState.kind == CredentialKind.Pin -> R.string.device_access_pin_saved
            configState.kind == CredentialKind.Password -> R.string.device_access_password_saved
            else -> R.string.device_access_no_credential
        }
        ListRow(
            icon = HanaIcons.key,
            title = stringResource(R.string.device_access_credential),
            sub = stringResource(status),
            tone = if (configState.blocked) TileTone.Bad else TileTone.Neutral,
            onClick = {
                if (!busy) {
                    // The editor opens on the stored kind, or on Pin when nothing is stored yet.
                    kind = configState.kind ?: CredentialKind.Pin
                    editing = true
                }
            },
        )
        // Clear is offered only when a credential exists and the editor is closed.
        if (configState.kind != null && !editing) {
            RowActions {
                HanaButton(
                    text = stringResource(R.string.device_access_clear),
                    onClick = {
                        change({ settings.clearCredential() })
                    },
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    enabled = !busy,
                )
            }
        }
    }
    FooterNote(stringResource(R.string.device_access_foot))
    if (editing) {
        GroupCard {
            // Switching kind empties both fields, so a value typed for one kind is never validated
            // against the other.
            RadioRow(
                label = stringResource(R.string.device_access_pin),
                selected = kind == CredentialKind.Pin,
                onClick = {
                    kind = CredentialKind.Pin
                    credential = ""
                    confirm = ""
                },
                first = true,
                enabled = !busy,
            )
            RadioRow(
                label = stringResource(R.string.device_access_password),
                selected = kind == CredentialKind.Password,
                onClick = {
                    kind = CredentialKind.Password
                    credential = ""
                    confirm = ""
                },
                enabled = !busy,
            )
            // Input is truncated to 64 characters rather than rejected, and edits are ignored
            // while a write is running.
            InputRow(
                label = stringResource(R.string.device_access_value),
                value = credential,
                onChange = { if (!busy) credential = it.take(64) },
                hint = stringResource(R.string.device_access_value_hint),
                keyboardType = if (kind == CredentialKind.Pin) {
                    KeyboardType.NumberPassword
                } else {
                    KeyboardType.Password
                },
                mono = true,
                modifier = Modifier.testTag("device-access-credential"),
            )
            InputRow(
                label = stringResource(R.string.device_access_repeat),
                value = confirm,
                onChange = { if (!busy) confirm = it.take(64) },
                hint = stringResource(R.string.device_access_repeat_hint),
                keyboardType = if (kind == CredentialKind.Pin) {
                    KeyboardType.NumberPassword
                } else {
                    KeyboardType.Password
                },
                mono = true,
                modifier = Modifier.testTag("device-access-repeat"),
            )
            RowActions {
                // Kind and value are copied at tap time so the background write uses them even if
                // state changes, and the editor closes only after setCredential succeeds. Save is
                // enabled only when both fields match and DeviceCredential.valid accepts the value
                // for the selected kind.
                HanaButton(
                    text = stringResource(R.string.device_access_save),
                    onClick = {
                        val requestedKind = kind
                        val requested = credential
                        change({ settings.setCredential(requestedKind, requested) }, ::closeEditor)
                    },
                    size = ButtonSize.Small,
                    enabled = !busy &&
                        credential == confirm &&
                        DeviceCredential.valid(kind, credential.toCharArray()),
                )
                // Cancel performs no write and only clears and closes the editor.
                HanaButton(
                    text = stringResource(R.string.cancel),
                    onClick = ::closeEditor,
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    enabled = !busy,
                )
            }
        }
        FooterNote(
            stringResource(
                if (kind == CredentialKind.Pin) R.string.device_access_pin_hint
                else R.string.device_access_password_hint
            )
        )
    }
    if (failed) FooterNote(stringResource(R.string.device_access_save_failed))
}

/**
 * Walks up ContextWrapper.baseContext until an Activity is found; the identity check stops a
 * wrapper whose base is itself from recursing forever.
 */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext
        .takeIf { it !== this }
        ?.activity()
    else -> null
}

/**
 * Bit mask that is tested against the window's attribute flags and passed to addFlags and
 * clearFlags above.
 */
private const val FLAG_SECURE = 0x00002000
