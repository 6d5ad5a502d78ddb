/*
 * Wraps the relay section arguments in an object whose composable invoke passes them unchanged to
 * relaySectionContent, so the section can be stored and called like a lambda.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.core.remote.RelayState
import com.dradedex.agent.settings.RelayConfig

/** Forwards the captured relay section arguments to relaySectionContent. */
class RelaySectionLambda5(
    private val config: RelayConfig,
    private val state: RelayState,
    private val mcp: Boolean,
    private val busy: Boolean,
    private val onPair: (String, String) -> Unit,
    private val onEnabled: (Boolean) -> Unit,
    private val onCopyAddress: () -> Unit,
    private val onCopyConfig: () -> Unit,
    private val onCopyToken: () -> Unit,
    private val paired: Boolean,
    private val onRefresh: () -> Unit,
    private val onDeviceAccess: (Boolean) -> Unit,
) {
    /**
     * Keeps no state of its own: each call re-runs relaySectionContent with the values captured at
     * construction.
     */
    @Composable
    operator fun invoke() {
        // Each field is passed by name to the matching argument, so adding or renaming a parameter
        // means changing the constructor and this call together.
        relaySectionContent(
            config = config,
            state = state,
            mcp = mcp,
            busy = busy,
            onPair = onPair,
            onEnabled = onEnabled,
            onCopyAddress = onCopyAddress,
            onCopyConfig = onCopyConfig,
            onCopyToken = onCopyToken,
            paired = paired,
            onRefresh = onRefresh,
            onDeviceAccess = onDeviceAccess,
        )
    }
}
