/*
 * Shows a precomputed accessibility status text in the given tone as a row's trailing value; the
 * caller chooses both.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

class PhoneOpsAccessibilityValue(private val a11yText: String, private val a11yTone: ValueTone) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        RowValue(a11yText, a11yTone)
    }
}
