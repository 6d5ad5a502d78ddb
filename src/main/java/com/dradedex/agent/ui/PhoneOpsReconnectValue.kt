/*
 * Chooses a row's trailing value: a reconnect prompt in link tone when reconnect is set, otherwise
 * the supplied text and tone.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

class PhoneOpsReconnectValue(private val reconnect: Boolean, private val hText: String, private val hTone: ValueTone) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        // The reconnect flag fully overrides hText and hTone; those two are shown only when
        // reconnect is false.
        if (reconnect) {
            RowValue(PhoneSetupCopy.RECONNECT, ValueTone.Link)
        } else {
            RowValue(hText, hTone)
        }
    }
}
