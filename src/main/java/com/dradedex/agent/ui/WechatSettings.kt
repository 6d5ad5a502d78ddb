/*
 * Shows the WeChat connection as a compact status pill and as a settings page that drives QR
 * login, the auto-connect switch and unbinding through WechatRuntime. The page collects
 * runtime.state and keeps local Compose state for the login flow (QR content, busy flag, error,
 * generation counter, running job) and for account actions (busy flag, error, confirm dialog).
 * startLogin launches one coroutine that fetches a ticket, shows its QR content and then waits for
 * the scan, while cancelLogin bumps the generation so a stale job cannot write results. The status
 * card puts the local login phase ahead of the connection state and otherwise falls back to
 * wechatStateCopy.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaCard
import com.dradedex.agent.ui.components.HanaDialog
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.StateCard
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.wechat.WechatConnectionState
import com.dradedex.agent.wechat.WechatRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Compact status pill for the WeChat connection. A bound account that needs binding
 * again is shown as a rebind warning.
 */
@Composable
fun WechatEntryStatus(state: WechatConnectionState, bound: Boolean) {
    // Failed is matched by type, so every Failed instance gives the same warn pill whatever it
    // holds; NeedsBinding is the only state whose pill depends on bound.
    val (text, tone) = when (state) {
        WechatConnectionState.Connected -> R.string.wechat_status_connected to PillTone.Ok
        WechatConnectionState.Connecting -> R.string.wechat_status_connecting to PillTone.Accent
        WechatConnectionState.Off -> R.string.wechat_status_paused to PillTone.Neutral
        is WechatConnectionState.Failed -> R.string.wechat_status_failed to PillTone.Warn
        WechatConnectionState.NeedsBinding -> if (bound) {
            R.string.wechat_status_rebind to PillTone.Warn
        } else {
            R.string.wechat_status_disconnected to PillTone.Neutral
        }
    }
    StatusPill(stringResource(text), tone)
}

/** 微信接入设置页。 */
@Composable
fun WechatSettingsScreen(runtime: WechatRuntime, onBack: () -> Unit) {
    // Each new runtime state recomposes the page and also restarts the LaunchedEffect keyed on it
    // below.
    val connection by runtime.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Seeded once from the stored account; afterwards it changes only through the effect below, a
    // finished login or a successful unbind.
    var bound by remember { mutableStateOf(runtime.store.account() != null) }
    var qrContent by remember { mutableStateOf<String?>(null) }
    var loginBusy by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }
    // Both startLogin and cancelLogin increment this; a job captures the value at its start and
    // writes state only while it still matches. Example: start sets it to 1, cancel makes it 2,
    // then the old job's awaitLogin returns an account, but 2 != 1 so bound is left alone.
    var loginGeneration by remember { mutableIntStateOf(0) }
    // A non-null job means a login is in flight, and startLogin refuses to start a second one.
    var loginJob by remember { mutableStateOf<Job?>(null) }
    var actionBusy by remember { mutableStateOf(false) }
    var actionError by remember { mutableStateOf<String?>(null) }
    var confirmUnbind by remember { mutableStateOf(false) }
    // Resolved during composition because stringResource is composable and cannot be called from
    // inside the launched coroutines.
    val loginFailureText = stringResource(R.string.wechat_login_failed)
    val qrExpiredText = stringResource(R.string.wechat_qr_expired)
    val accountActionFailedText = stringResource(R.string.wechat_action_failed)
    // Re-reads the stored account on every connection change, so bound follows account changes
    // that the runtime reports through its state.
    LaunchedEffect(connection) {
        bound = runtime.store.account() != null
    }
    // Cancels any running login when the page leaves composition, so awaitLogin does not keep
    // waiting after the screen is gone.
    DisposableEffect(Unit) {
        onDispose {
            loginJob?.cancel()
        }
    }

    // The generation is bumped before the job is cancelled, so the cancelled job's finally block
    // sees a mismatch and leaves the cleanup of loginJob and loginBusy to this function.
    fun cancelLogin() {
        loginGeneration += 1
        loginJob?.cancel()
        loginJob = null
        qrContent = null
        loginBusy = false
        loginError = null
    }

    /**
     * Starts QR login. A generation token keeps an older, cancelled preparation or scan
     * from replacing the current QR code or marking the account bound.
     */
    fun startLogin() {
        // Ignores repeat taps while a job exists; the buttons are also disabled through loginBusy,
        // but only during preparation.
        if (loginJob != null) return
        actionError = null
        loginError = null
        qrContent = null
        loginBusy = true
        loginGeneration += 1
        // Captured by the coroutine below and compared before each state write.
        val generationAtStart = loginGeneration
        loginJob = scope.launch {
            try {
                val ticket = runtime.startLogin()
                // A blank qrcode or blank content counts as missing, so either one leads to the
                // incomplete-response exception.
                val qrcode = ticket.qrcode?.takeIf { it.isNotBlank() }
                val content = ticket.qrContent?.takeIf { it.isNotBlank() }
                if (qrcode == null || content == null) {
                    throw IllegalStateException("Incomplete QR login response")
                }
                // Make sure the content can be encoded before exposing it.
                com.dradedex.agent.about.QrCode.encode(content)
                // Once the QR content is shown, loginBusy goes false and the card switches from
                // the preparing text to the waiting text.
                if (loginGeneration == generationAtStart) {
                    qrContent = content
                    loginBusy = false
                }

                // Suspends until the scan resolves; a null result is shown as an expired QR code,
                // not as a failure.
                val account = runtime.awaitLogin(qrcode)
                if (loginGeneration == generationAtStart) {
                    qrContent = null
                    if (account == null) {
                        loginError = qrExpiredText
                    } else {
                        bound = true
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that a cancel from cancelLogin or dispose ends the coroutine without
                // being reported as a login error.
                throw cancelled
            } catch (_: Exception) {
                if (loginGeneration == generationAtStart) {
                    qrContent = null
                    loginError = loginFailureText
                }
            } finally {
                // Only the current generation clears loginJob, so a stale job finishing late
                // cannot null out the job of a newer login.
                if (loginGeneration == generationAtStart) {
                    loginBusy = false
                    loginJob = null
                }
            }
        }
    }

    // Back always cancels any pending login before navigating away.
    val onBackAndCancel = {
        cancelLogin()
        onBack()
    }

    PageScaffold(stringResource(R.string.wechat_title), onBack = onBackAndCancel) {
        // The QR-waiting phase wins over preparation, and both win over the runtime connection
        // state.
        val (tStatus, tDetail, tTone) = when {
            qrContent != null -> Triple(
                stringResource(R.string.wechat_status_waiting),
                stringResource(R.string.wechat_state_waiting_detail),
                TileTone.Accent,
            )
            loginBusy -> Triple(
                stringResource(R.string.wechat_status_preparing),
                stringResource(R.string.wechat_state_preparing_detail),
                TileTone.Accent,
            )
            else -> wechatStateCopy(connection, bound)
        }
        StateCard(HanaIcons.Chats, tStatus, tDetail, tTone, modifier = Modifier.testTag("wechat-status"))

        GroupLabel(stringResource(R.string.wechat_how))
        GroupCard {
            GroupCardRow(
                icon = HanaIcons.Chat,
                title = stringResource(R.string.wechat_how_send),
                secondary = stringResource(R.string.wechat_how_send_detail),
            )
            GroupCardRow(
                icon = HanaIcons.Wechat,
                title = stringResource(R.string.wechat_how_reply),
                secondary = stringResource(R.string.wechat_how_reply_detail),
            )
            GroupCardRow(
                icon = HanaIcons.Find,
                title = stringResource(R.string.wechat_how_source),
                secondary = stringResource(R.string.wechat_how_source_detail),
                last = true,
            )
        }

        // The label changes to the retry text once loginError is set, and the button is disabled
        // while a ticket is being prepared.
        if (!bound && qrContent == null) {
            HanaButton(
                text = stringResource(
                    if (loginError == null) R.string.wechat_bind else R.string.wechat_bind_retry
                ),
                onClick = ::startLogin,
                enabled = !loginBusy,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        loginError?.let {
            FooterNote(it, color = HanaTheme.colors.bad)
        }

        // Rescan only cancels; it clears qrContent, which brings back the bind button (or the
        // bound section during a rebind) rather than requesting a new code right away.
        qrContent?.let { content ->
            HanaCard(modifier = Modifier.padding(bottom = 12.dp).testTag("wechat-login")) {
                Text(
                    stringResource(R.string.wechat_qr_meta),
                    color = HanaTheme.colors.faint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(8.dp))
                QrView(content = content, size = 152)
                Spacer(Modifier.height(8.dp))
                HanaButton(
                    text = stringResource(R.string.wechat_rescan),
                    onClick = { cancelLogin() },
                    styleType = ButtonKind.Ghost,
                    size = ButtonSize.Small,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        if (bound && qrContent == null) {
            GroupLabel(stringResource(R.string.wechat_connection))
            GroupCard {
                // Checked for every state except Off, so Connecting, Failed and NeedsBinding all
                // show the switch as on.
                WechatSwitchRow(
                    icon = HanaIcons.Wechat,
                    title = stringResource(R.string.wechat_receive),
                    secondary = stringResource(R.string.wechat_receive_detail),
                    checked = connection != WechatConnectionState.Off,
                    enabled = !actionBusy,
                    onCheckedChange = {
                        scope.launch {
                            // Clears the previous error first; a failing setAutoConnect is caught
                            // by runCatching and shown as the generic account action error.
                            actionError = null
                            runCatching { runtime.setAutoConnect(it) }
                                .onFailure { actionError = accountActionFailedText }
                        }
                    },
                    last = true,
                )
            }
            // Rebind reuses startLogin. During preparation qrContent is still null, so this
            // section stays visible with its buttons disabled until the QR card replaces it.
            HanaButton(
                text = stringResource(R.string.wechat_rebind),
                onClick = ::startLogin,
                styleType = ButtonKind.Secondary,
                enabled = !loginBusy && !actionBusy,
                modifier = Modifier.fillMaxWidth(),
            )
            // Unbinding is not done here; the tap only opens the confirmation dialog below.
            TextButton(
                onClick = { confirmUnbind = true },
                enabled = !actionBusy && !loginBusy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    stringResource(R.string.wechat_unbind),
                    color = HanaTheme.colors.ink3,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        actionError?.let {
            FooterNote(it, color = HanaTheme.colors.bad)
        }

        GroupLabel(stringResource(R.string.wechat_capabilities))
        GroupCard {
            GroupCardRow(
                icon = HanaIcons.Image,
                title = stringResource(R.string.wechat_cap_image),
                secondary = stringResource(R.string.wechat_cap_image_detail),
            )
            GroupCardRow(
                icon = HanaIcons.Sparkle,
                title = stringResource(R.string.wechat_cap_loop),
                secondary = stringResource(R.string.wechat_cap_loop_detail),
                last = true,
            )
        }

        FooterNote(stringResource(R.string.wechat_footer))
    }

    // Confirming sets actionBusy, turns auto-connect off and then clears the account. bound
    // becomes false only if both calls succeed; if either throws, the error is shown and bound
    // stays true. actionBusy is reset after either outcome.
    if (confirmUnbind) {
        HanaDialog(
            onDismiss = { confirmUnbind = false },
            title = { Text(stringResource(R.string.wechat_unbind_title)) },
            body = { Text(stringResource(R.string.wechat_unbind_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmUnbind = false
                        actionBusy = true
                        actionError = null
                        scope.launch {
                            // setAutoConnect(false) runs before clearAccount, so if it throws, the
                            // account is not cleared.
                            runCatching {
                                runtime.setAutoConnect(false)
                                runtime.clearAccount()
                            }
                                .onSuccess { bound = false }
                                .onFailure { actionError = accountActionFailedText }
                            actionBusy = false
                        }
                    },
                ) {
                    Text(stringResource(R.string.wechat_unbind_confirm), color = HanaTheme.colors.bad)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnbind = false }) {
                    Text(stringResource(R.string.agent_cancel))
                }
            },
        )
    }
}

/** Title, detail and tone of the status card for a connection state. */
@Composable
private fun wechatStateCopy(state: WechatConnectionState, bound: Boolean): Triple<String, String, TileTone> =
    when (state) {
        // Same branches as WechatEntryStatus with a detail line added; Failed uses TileTone.Bad
        // here, while the pill uses PillTone.Warn.
        WechatConnectionState.Connected -> Triple(
            stringResource(R.string.wechat_status_connected),
            stringResource(R.string.wechat_state_connected_detail),
            TileTone.Ok,
        )
        WechatConnectionState.Connecting -> Triple(
            stringResource(R.string.wechat_status_connecting),
            stringResource(R.string.wechat_state_connecting_detail),
            TileTone.Accent,
        )
        WechatConnectionState.Off -> Triple(
            stringResource(R.string.wechat_status_paused),
            stringResource(R.string.wechat_state_paused_detail),
            TileTone.Neutral,
        )
        is WechatConnectionState.Failed -> Triple(
            stringResource(R.string.wechat_status_failed),
            stringResource(R.string.wechat_state_failed_detail),
            TileTone.Bad,
        )
        // As in the pill, NeedsBinding with a stored account reads as a rebind warning, and
        // without one as a neutral disconnected state.
        WechatConnectionState.NeedsBinding -> if (bound) {
            Triple(
                stringResource(R.string.wechat_status_rebind),
                stringResource(R.string.wechat_state_rebind_detail),
                TileTone.Warn,
            )
        } else {
            Triple(
                stringResource(R.string.wechat_status_disconnected),
                stringResource(R.string.wechat_state_disconnected_detail),
                TileTone.Neutral,
            )
        }
    }
