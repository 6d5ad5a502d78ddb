/*
 * Renders the relay settings rows: an enable switch with a status subtitle, a device-access
 * switch, the gateway text, and rows of copy and unpair buttons. All values and callbacks come in
 * through the constructor, so invoke only draws them and forwards user actions; the only state it
 * writes is the confirm flag. The mcp flag picks the copy labels and hides the token button, and
 * busy disables every switch and button.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.settings.RelayConfig
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowActions
import com.dradedex.agent.ui.theme.HanaIcons

/**
 * status is a string resource id, not display text; it is resolved with stringResource to become
 * the enable row's subtitle.
 */
internal class RelayControlsContent(
    private val status: Int,
    private val config: RelayConfig,
    private val mcp: Boolean,
    private val onEnabled: (Boolean) -> Unit,
    private val busy: Boolean,
    private val onDeviceAccess: (Boolean) -> Unit,
    private val onCopyAddress: () -> Unit,
    private val onCopyConfig: () -> Unit,
    private val onCopyToken: () -> Unit,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        ListRow(
            icon = HanaIcons.link,
            title = stringResource(R.string.relay_enable),
            subtitle = stringResource(status),
            true,
            action = {
                HanaSwitch(
                    checked = config.enabled,
                    onCheckedChange = onEnabled,
                    modifier = Modifier.testTag("relay-enabled"),
                    enabled = !busy,
                )
            })
        ListRow(
            icon = null,
            title = stringResource(R.string.relay_device_access),
            subtitle = stringResource(R.string.relay_device_access_sub),
            action = {
                HanaSwitch(
                    checked = config.deviceAccess,
                    onCheckedChange = onDeviceAccess,
                    modifier = Modifier.testTag("relay-device-access"),
                    enabled = !busy,
                )
            })
        // Plain text row with no action, showing config.gateway exactly as stored.
        ListRow(
            icon = null,
            title = stringResource(R.string.relay_gateway),
            subtitle = config.gateway,
        )
        RowActions {
            HanaButton(
                text = stringResource(if (mcp) R.string.relay_copy_address else R.string.relay_copy_gateway),
                onClick = onCopyAddress,
                enabled = !busy,
                size = ButtonSize.Small,
            )
            HanaButton(
                text = stringResource(
                    if (mcp) R.string.mcp_copy_config else R.string.mcp_copy_command
                ),
                onClick = onCopyConfig,
                kind = ButtonKind.Tonal,
                enabled = !busy,
                size = ButtonSize.Small,
            )
        }
        // The token copy button appears only when mcp is false, where the two copy buttons above
        // read as gateway and command instead of address and config.
        if (!mcp) {
            RowActions {
                HanaButton(
                    text = stringResource(R.string.mcp_copy_token),
                    onClick = onCopyToken,
                    kind = ButtonKind.Tonal,
                    enabled = !busy,
                    size = ButtonSize.Small,
                )
            }
        }
        RowActions {
            // component2 is the state's setter, so a click only sets confirm to true; the lambda
            // is remembered without keys, so it keeps the confirm instance from the first
            // composition.
            HanaButton(
                text = stringResource(R.string.relay_unpair),
                onClick = remember{ { confirm.component2().invoke(true) } },
                kind = ButtonKind.Text,
                enabled = !busy,
                size = ButtonSize.Small,
            )
        }
    }
}
