package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.dradedex.agent.R
import com.dradedex.agent.core.remote.RelayState
import com.dradedex.agent.mcp.McpRuntime
import com.dradedex.agent.settings.DeviceAccessSettings
import com.dradedex.agent.settings.RelayConfig
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaDialog
import com.dradedex.agent.ui.components.InputRow
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowActions
import com.dradedex.agent.ui.components.SubPage
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.theme.HanaIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the computer access page shows: the two ways in and the bearer token (null until read). */
data class ComputerAccessUi(
    val usbEnabled: Boolean,
    val networkEnabled: Boolean,
    val token: String?,
)

/**
 * Computer access page: lets programs on a computer drive the phone over MCP, through USB (adb
 * forward to loopback) or the local network, with a bearer token; the advanced part holds the
 * remote relay and, when given, the device access credential.
 */
@Composable
fun McpScreen(mcp: McpRuntime, onBack: () -> Unit, deviceAccess: DeviceAccessSettings? = null) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val network by mcp.settings.enabled.collectAsState()
    val usb by mcp.usb.enabled.collectAsState()
    var token by remember { mutableStateOf<String?>(null) }
    var addresses by remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(mcp) {
        token = withContext(Dispatchers.IO) { McpTokenLoader(mcp)(this) }
        addresses = withContext(Dispatchers.IO) { runCatching { McpAddressLoader()(this) }.getOrDefault(emptyList()) }
    }
    val ui = ComputerAccessUi(usbEnabled = usb, networkEnabled = network, token = token)
    val advanced = remember { mutableStateOf(false) }
    val relayConfig by mcp.relay.config.collectAsState()
    val relayState by mcp.relayState.collectAsState()
    var busy by remember { mutableStateOf(false) }
    fun copy(text: String) = clipboard.setText(AnnotatedString(text))
    fun work(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            try { withContext(Dispatchers.IO) { runCatching { action() } } } finally { busy = false }
        }
    }

    SubPage(title = stringResource(R.string.mcp_title), onBack = onBack) {
        GroupCard {
            ComputerAccessConnectionRows(
                ui = ui,
                onUsbEnabled = { on -> scope.launch(Dispatchers.IO) { mcp.setUsbEnabled(on) } },
                onNetworkEnabled = { on -> scope.launch(Dispatchers.IO) { mcp.setEnabled(on) } },
            )(this)
        }
        if (network) {
            addresses.forEach { a ->
                ListRow(title = "http://$a:${McpRuntime.DEFAULT_PORT}/mcp", first = true, modifier = Modifier.testTag("mcp-address"))
            }
        }
        GroupCard {
            ComputerAccessTokenRow(
                ui = ui,
                onCopy = { copy(it) },
                onRegenerate = { scope.launch { token = withContext(Dispatchers.IO) { mcp.regenerateToken() } } },
            )(this)
        }
        GroupCard { ComputerAccessAdvancedRow(advanced)(this) }
        if (advanced.value) {
            relaySectionContent(
                config = relayConfig,
                state = relayState,
                mcp = true,
                busy = busy,
                onPair = { url, code -> work { pairRelaySection(mcp, url, code) } },
                onEnabled = { on -> work { mcp.relay.setEnabled(on) } },
                onCopyAddress = { copy(relayConfig.address) },
                onCopyConfig = { copy(relayClientConfig(relayConfig.address, token)) },
                onCopyToken = { token?.let { copy(it) } },
                paired = relayConfig.paired,
                onRefresh = { scope.launch { token = withContext(Dispatchers.IO) { McpTokenLoader(mcp)(this) } } },
                onDeviceAccess = { on -> work { mcp.relay.setDeviceAccess(on) } },
                onUnpair = { work { mcp.unpairRelay() } },
            )
            deviceAccess?.let { DeviceAccessSection(it) }
        }
    }
}

/** The MCP client entry a computer pastes to reach the phone through the relay at [address]. */
internal fun relayClientConfig(address: String, token: String?): String =
    "{\"mcpServers\":{\"hana\":{\"url\":\"$address\"" +
        (token?.let { ",\"headers\":{\"Authorization\":\"Bearer $it\"}" } ?: "") + "}}}"

/**
 * The relay part of the page: unpaired, a gateway and a pairing code; paired, the relay's
 * switches, copy buttons and unpair (after a confirmation).
 */
@Composable
internal fun relaySectionContent(
    config: RelayConfig,
    state: RelayState,
    mcp: Boolean,
    busy: Boolean,
    onPair: (String, String) -> Unit,
    onEnabled: (Boolean) -> Unit,
    onCopyAddress: () -> Unit,
    onCopyConfig: () -> Unit,
    onCopyToken: () -> Unit,
    paired: Boolean,
    onRefresh: () -> Unit,
    onDeviceAccess: (Boolean) -> Unit,
    onUnpair: () -> Unit = {},
) {
    val confirm = remember { mutableStateOf(false) }
    val gateway = remember { mutableStateOf(config.gateway) }
    val code = remember { mutableStateOf("") }
    GroupLabel(stringResource(R.string.relay_gateway))
    GroupCard {
        if (paired) {
            val status = when {
                state is RelayState.Failed -> R.string.relay_status_failed
                config.enabled -> R.string.relay_status_on
                else -> R.string.relay_status_off
            }
            RelayControlsContent(
                status = status, config = config, mcp = mcp, onEnabled = onEnabled, busy = busy,
                onDeviceAccess = onDeviceAccess, onCopyAddress = onCopyAddress, onCopyConfig = onCopyConfig,
                onCopyToken = onCopyToken, confirm = confirm,
            )(this)
        } else {
            Column {
                InputRow(label = stringResource(R.string.relay_gateway), value = gateway.value, onChange = { gateway.value = it })
                InputRow(label = stringResource(R.string.relay_code), value = code.value, onChange = { code.value = it }, mono = true)
                RowActions { RelayControlsPairButton(busy, this@Column, onPair, code, gateway)() }
            }
        }
        if (state is RelayState.Failed) {
            ListRow(icon = HanaIcons.link, title = state.message, onClick = onRefresh)
        }
    }
    if (confirm.value) {
        HanaDialog(
            onDismiss = { confirm.value = false },
            title = { androidx.compose.material3.Text(stringResource(R.string.relay_unpair)) },
            body = { androidx.compose.material3.Text(stringResource(R.string.relay_unpair_body)) },
            confirmButton = {
                HanaButton(text = stringResource(R.string.relay_unpair), onClick = { confirm.value = false; onUnpair() }, kind = ButtonKind.Text)
            },
        )
    }
}
