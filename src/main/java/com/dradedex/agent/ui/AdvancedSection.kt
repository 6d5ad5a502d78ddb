/*
 * Renders the advanced settings for the code-execution sandbox: a network switch, the current
 * outbound proxy, a reset action, and a storage-usage breakdown with per-workspace and clear-all
 * cleanup. AdvancedSettings holds the stateful wiring. It builds the usage reader, loads proxy and
 * usage on the IO dispatcher whenever the reload counter changes, and passes plain values and
 * callbacks to AdvancedSection. AdvancedSection keeps only dialog flags, and each destructive
 * action runs its callback only after its confirmation dialog is accepted. After a cleanup,
 * incrementing the counter re-runs the load, so the totals refresh.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.cap.sandbox.SandboxDirs
import com.dradedex.agent.cap.sandbox.SandboxState
import com.dradedex.agent.cap.sandbox.SandboxUsage
import com.dradedex.agent.cap.sandbox.SandboxUsageReader
import com.dradedex.agent.cap.sandbox.WorkspaceUsage
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.settings.NetProxyStore
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 高级：代码执行沙箱设置。 */
@Composable
internal fun AdvancedSettings() {
    val context = LocalContext.current
    // Remembered so every recomposition uses the same SandboxState, and status is collected so the
    // section redraws when it changes.
    val sandbox = remember { SandboxState.get(context) }
    val status by sandbox.status.collectAsState()
    // Read from the sandbox only once. The switch callback writes both the sandbox property and
    // this local copy, which is what makes the switch move.
    var netAllowed by remember { mutableStateOf(sandbox.networkAllowed) }
    val proxyStore = remember { NetProxyStore.get(context) }
    // Starts empty and is filled by the LaunchedEffect below, so the field shows an empty value
    // until the first load finishes.
    var proxy by remember { mutableStateOf("") }

    // 用量直接取自对话库 + 在途会话。
    val app = context.applicationContext as HanaApp
    // The conversation sources are passed as lambdas rather than values, so the reader gets
    // whatever they return when it invokes them instead of a list captured here.
    val usageReader = remember {
        SandboxUsageReader(
            SandboxDirs(context),
            { app.conversations.list() },
            { app.taskState.activeConversations.value },
        )
    }
    // Null means not yet loaded, and AdvancedSection hides the whole usage block while it is null.
    var usage by remember { mutableStateOf<SandboxUsage?>(null) }
    // Kept both as a state object and as a delegated var, because resetRuntime is handed the
    // object itself rather than the value.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    val scope = rememberCoroutineScope()

    /** 执行清理（失败忽略）后 reload 递增，触发 LaunchedEffect 重枚举。 */
    fun clearing(block: suspend () -> Unit) {
        // runCatching swallows a failing cleanup, so reload++ still runs and the list is re-read
        // either way, for example going from 0 to 1 restarts LaunchedEffect(reload).
        scope.launch { runCatching { block() }; reload++ }
    }

    // 进页及 reload 变化时在 IO 线程重读代理与用量。
    LaunchedEffect(reload) {
        // Proxy is loaded and assigned before usage is read, so a slow usage scan does not hold
        // back the proxy display, and a null proxy becomes an empty string.
        proxy = withContext(Dispatchers.IO) { loadProxies(proxyStore).orEmpty() }
        usage = withContext(Dispatchers.IO) { readUsage(usageReader) }
    }

    // The isolation issue is reduced to a Boolean. Reset runs in the remembered scope with
    // failures swallowed and receives reloadState.
    AdvancedSection(
        status, netAllowed, sandbox.isolationIssue != null,
        { on -> sandbox.networkAllowed = on; netAllowed = on },
        { scope.launch { runCatching { resetRuntime(context, reloadState) } } },
        proxy = proxy,
        usage = usage,
        // reload 递增即重枚举——清完列表/合计自动刷新。
        onClearWorkspace = { w -> clearing { clearWorkspaceUsage(usageReader, w) } },
        onClearAll = { clearing { clearAllUsage(usageReader) } },
    )
}

/**
 * Stateless apart from its three dialog flags. All data and actions come in as parameters, with
 * defaults that leave the usage block hidden and the clear actions inert.
 */
@Composable
internal fun AdvancedSection(
    status: SandboxStatus, netAllowed: Boolean, isolationIssue: Boolean,
    onNetworkChange: (Boolean) -> Unit, onReset: () -> Unit, proxy: String = "",
    usage: SandboxUsage? = null,
    onClearWorkspace: (WorkspaceUsage) -> Unit = {},
    onClearAll: () -> Unit = {},
) {
    // 设备不支持沙箱时整节不显示。
    if (status is SandboxStatus.Unsupported) return
    // 重置确认框开关。
    var confirming by remember { mutableStateOf(false) }
    // 待清理的 workspace(非 null 即弹对应确认框)；清全部另一开关。
    var clearing by remember { mutableStateOf<WorkspaceUsage?>(null) }
    // Each flag is set only by its own row click and cleared by its own dialog.
    var clearingAll by remember { mutableStateOf(false) }

    GroupCard {
        // Theme colours are read here so the notes below can use ink3 for neutral text and bad for
        // warnings.
        val c = HanaTheme.colors
        // 网络访问开关。
        ListRow(
            null, UiText.SANDBOX_ALLOW_NET, first = true,
            trailing = { Switch(checked = netAllowed, onCheckedChange = onNetworkChange) },
        )
        // 当前出网代理。
        ListRow(null, UiText.SANDBOX_PROXY) { UiField(proxy) }
        // The proxy note is always shown, while the isolation tip appears in the warning colour
        // only when an issue was reported.
        Note(UiText.SANDBOX_PROXY_NOTE, c.ink3)
        if (isolationIssue) Note(UiText.TIP_SANDBOX_NS, c.bad)
        // The row only opens the confirmation, and onReset is called from the dialog's confirm
        // button.
        ListRow(null, UiText.SANDBOX_RESET, onClick = { confirming = true })
    }

    // 用量：还没枚举完（usage 为 null）时整块不显。
    if (usage != null) {
        // The row callbacks only record what to confirm, and the actual clearing happens in the
        // dialogs below.
        UsageGroup(
            usage,
            onClear = { clearing = it },
            onClearAll = { clearingAll = true },
        )
    }

    // 清单个 workspace 的确认框。
    clearing?.let { ws ->
        AlertDialog(
            onDismissRequest = { clearing = null },
            title = { Text(UiText.SANDBOX_USAGE_CLEAR_TITLE) },
            text = { Text(SandboxCopy.clearBody(ws)) },
            confirmButton = {
                TextButton(onClick = {
                    clearing = null
                    onClearWorkspace(ws)
                }) { Text(UiText.SANDBOX_USAGE_CLEAR_CONFIRM) }
            },
            dismissButton = {
                TextButton(onClick = { clearing = null }) { Text(UiText.SANDBOX_USAGE_CLEAR_CANCEL) }
            },
        )
    }
    // 清全部的确认框。
    if (clearingAll) {
        // Like the other dialogs, it clears its flag before invoking the callback, so the dialog
        // closes at once.
        AlertDialog(
            onDismissRequest = { clearingAll = false },
            title = { Text(UiText.SANDBOX_USAGE_CLEAR_ALL_TITLE) },
            text = { Text(UiText.SANDBOX_USAGE_CLEAR_ALL_BODY) },
            confirmButton = {
                TextButton(onClick = {
                    clearingAll = false
                    onClearAll()
                }) { Text(UiText.SANDBOX_USAGE_CLEAR_CONFIRM) }
            },
            dismissButton = {
                TextButton(onClick = { clearingAll = false }) { Text(UiText.SANDBOX_USAGE_CLEAR_CANCEL) }
            },
        )
    }

    if (confirming) {
        // Confirm closes the dialog first and then calls onReset.
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(UiText.TIP_SANDBOX_RESET_CONFIRM_TITLE) },
            text = { Text(UiText.TIP_SANDBOX_RESET_CONFIRM_BODY) },
            confirmButton = {
                TextButton(onClick = { confirming = false; onReset() }) { Text(UiText.SANDBOX_RESET_CONFIRM) }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text(UiText.SANDBOX_RESET_CANCEL) }
            },
        )
    }
}

@Composable
internal fun Note(text: String, color: Color) {
    // Shared hint text used for the proxy note and the isolation tip.
    Text(text, color = color, style = HanaType.hint,
        modifier = Modifier.fillMaxWidth().padding(start = 60.dp, end = 16.dp, bottom = 10.dp))
}

/**
 * 用量 GroupCard：各项分行列出（见 SandboxCopy.usageRows），其下为 workspace 明细。
 */
@Composable
private fun UsageGroup(
    usage: SandboxUsage, onClear: (WorkspaceUsage) -> Unit, onClearAll: () -> Unit,
) {
    val c = HanaTheme.colors
    GroupLabel(SandboxCopy.USAGE_TITLE)
    GroupCard {
        // usageRows yields label and value pairs, and only index 0 is marked first.
        SandboxCopy.usageRows(usage).forEachIndexed { i, (label, value) ->
            ListRow(null, label, first = i == 0) { UsageGroupSizeRow(value) }
        }
    }
    // workspace 明细：每会话一行，点击清理单个（运行中的不可点）；末尾红色「清理全部」。无明细不画。
    if (usage.workspaces.isNotEmpty()) {
        GroupCard(modifier = Modifier.padding(top = 8.dp)) {
            // A busy workspace gets a subtitle and a null onClick, so it cannot be picked for
            // clearing.
            usage.workspaces.forEachIndexed { i, ws ->
                ListRow(
                    null,
                    SandboxCopy.workspaceTitle(ws),
                    subtitle = if (ws.busy) tr(R.string.sandbox_usage_busy) else null,
                    onClick = if (ws.busy) null else { { onClear(ws) } },
                    first = i == 0,
                    trailing = { UsageGroupWorkspaceRow(ws) },
                )
            }
            // 全部运行中 = 无可清项，不画「清理全部」。
            if (usage.workspaces.any { !it.busy }) {
                // Shown if at least one workspace is not busy, so with three workspaces all busy
                // it is hidden.
                ListRow(
                    null, SandboxCopy.CLEAR_ALL, color = c.bad,
                    onClick = onClearAll,
                )
            }
        }
    }
    // 用量说明脚注。
    Text(
        SandboxCopy.USAGE_NOTE, color = c.ink3, style = HanaType.hint,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp),
    )
}
