/*
 * Draws the relay pair button, reading the code and gateway fields through MutableState objects
 * held by the caller. On click it sends both trimmed values to onPair and then empties the code
 * field, leaving the gateway as typed.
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
import com.dradedex.agent.core.remote.RelayGateway
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.HanaButton

/** Pair button: enabled only when not busy, with a plausible code and a valid gateway. */
internal class RelayControlsPairButton(
    private val busy: Boolean,
    private val scope: ColumnScope,
    private val onPair: (String, String) -> Unit,
    private val codeState: MutableState<String>,
    private val gatewayState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The trimmed length must fall in 8..64, so "  abcd1234 " (8 characters after trimming)
        // passes and a 7-character code fails; busy forces false.
        val codeLooksValid = !busy && codeState.component1().trim().length in 8..64
        // The gateway counts as valid only if RelayGateway.parse does not throw on the untrimmed
        // text. The lambda is keyed on onPair and reads both states at click time, so it sends the
        // current text.
        HanaButton(text = stringResource(if (busy) R.string.relay_busy else R.string.relay_pair), onClick = remember(onPair) {{
                onPair(gatewayState.component1().trim(),
                    codeState.component1().trim())
                codeState.component2().invoke("")}}, modifier = Modifier.testTag("relay-pair"), size = ButtonSize.Small,
            enabled = codeLooksValid && runCatching { RelayGateway.parse(gatewayState.component1()) }.isSuccess)
    }
}
