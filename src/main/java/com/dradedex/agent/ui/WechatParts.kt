package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.about.QrCode
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.wechat.WechatRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A row of a settings group card; every row but the first draws the hairline above it. */
@Composable
internal fun GroupCardRow(icon: ImageVector, title: String, secondary: String, last: Boolean = false) {
    ListRow(icon, title, secondary)
}

/** A group card row with a switch. */
@Composable
internal fun WechatSwitchRow(
    icon: ImageVector,
    title: String,
    secondary: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    last: Boolean = false,
) {
    ListRow(icon, title, secondary, trailing = { HanaSwitch(checked, onCheckedChange, enabled = enabled) })
}

/** Trailing parts of the WeChat settings rows that capture nothing. */
internal object SettingSingletons {
    val lambda814780701: @Composable RowScope.() -> Unit = { RowChevron() }
    val lambda1000706788: @Composable RowScope.() -> Unit = { RowChevron() }
}

/**
 * Starts QR login. A generation token keeps an older, cancelled preparation or scan from
 * replacing the current QR code or marking the account bound.
 */
internal fun startLogin(
    scope: CoroutineScope,
    loginJob: MutableState<Job?>,
    actionError: MutableState<String?>,
    loginError: MutableState<String?>,
    loginContent: MutableState<String?>,
    loginBusy: MutableState<Boolean>,
    loginGeneration: MutableIntState,
    runtime: WechatRuntime,
    expiredText: String,
    loginFailedText: String,
    bound: MutableState<Boolean>,
) {
    if (loginJob.value != null) return
    actionError.value = null
    loginError.value = null
    loginContent.value = null
    loginBusy.value = true
    loginGeneration.intValue += 1
    val generationAtStart = loginGeneration.intValue
    fun current() = loginGeneration.intValue == generationAtStart
    loginJob.value = scope.launch {
        try {
            val ticket = runtime.startLogin()
            val qrcode = ticket.qrcode?.takeIf { it.isNotBlank() }
            val content = ticket.qrContent?.takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Incomplete QR login response")
            if (qrcode == null) throw IllegalStateException("Incomplete QR login response")
            QrCode.encode(content)
            if (current()) {
                loginContent.value = content
                loginBusy.value = false
            }
            val account = runtime.awaitLogin(qrcode)
            if (current()) {
                loginContent.value = null
                if (account == null) loginError.value = expiredText else bound.value = true
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            if (current()) {
                loginContent.value = null
                loginError.value = loginFailedText
            }
        } finally {
            if (current()) {
                loginBusy.value = false
                loginJob.value = null
            }
        }
    }
}

/** Drops a pending QR login; the generation is bumped first so the cancelled job leaves the state alone. */
internal fun wechatSettingsScreenCancelLogin(
    loginGeneration: MutableIntState,
    loginJob: MutableState<Job?>,
    loginContent: MutableState<String?>,
    loginBusy: MutableState<Boolean>,
    loginError: MutableState<String?>,
) {
    loginGeneration.intValue += 1
    loginJob.value?.cancel()
    loginJob.value = null
    loginContent.value = null
    loginBusy.value = false
    loginError.value = null
}

/** Runs [action] after dropping any pending login (leaving the page). */
internal fun wechatSettingsScreenInvoke(
    action: () -> Unit,
    loginGeneration: MutableIntState,
    loginJob: MutableState<Job?>,
    loginContent: MutableState<String?>,
    loginBusy: MutableState<Boolean>,
    loginError: MutableState<String?>,
) {
    wechatSettingsScreenCancelLogin(loginGeneration, loginJob, loginContent, loginBusy, loginError)
    action()
}
