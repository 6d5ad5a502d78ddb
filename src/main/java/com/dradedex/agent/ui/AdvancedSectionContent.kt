/*
 * Lays out the sandbox card's advanced rows from values the caller owns: the network switch and
 * its note, the proxy row, an optional isolation warning and the reset row. Nothing here changes
 * settings directly; a toggle is passed up through onNetworkChange, and tapping reset only sets
 * confirming to true, leaving the confirmation and the reset itself to whoever watches that state.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.dradedex.agent.R
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

// Network, proxy and reset rows of the sandbox group card.
@Composable
internal fun ColumnScope.AdvancedSectionContent(
    networkAllowed: Boolean,
    proxy: String?,
    isolationIssue: Boolean,
    status: SandboxStatus,
    onNetworkChange: (Boolean) -> Unit,
    confirming: MutableState<Boolean>,
) {
    ListRow(HanaIcons.link, SandboxCopy.NETWORK_TITLE, SandboxCopy.NETWORK_SUBTITLE, true) {
        // The switch shows networkAllowed and hands the new value only to onNetworkChange.
        HanaSwitch(networkAllowed, onNetworkChange, Modifier.testTag("sandbox-network"))
    }
    Note(
        SandboxCopy.NETWORK_EXPLAIN,
        if (networkAllowed) {
            HanaTheme.colors.warn
        } else {
            HanaTheme.colors.ink3
        },
    )
    ListRow(HanaIcons.globe, SandboxCopy.PROXY_TITLE, SandboxCopy.proxySub(proxy, networkAllowed))
    if (isolationIssue) {
        Note(SandboxCopy.ISOLATION_UNAVAILABLE, HanaTheme.colors.bad)
    }
    // Reset is not offered while the runtime is being installed.
    ListRow(
        HanaIcons.close,
        tr(R.string.sandbox_reset),
        SandboxCopy.resetSubtitle(status),
        tint = HanaTheme.colors.bad,
        tone = TileTone.Bad,
        on = if (status is SandboxStatus.Installing) {
            // Passing null instead of a handler leaves the row without an action during install.
            null
        } else {
            remember { { confirming.value = true } }
        },
    )
}
