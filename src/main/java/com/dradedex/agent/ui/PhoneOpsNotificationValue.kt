/*
 * Shows a precomputed notification status text and tone as a row's trailing value, followed by a
 * chevron.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

class PhoneOpsNotificationValue(private val notifText: String, private val notifTone: ValueTone) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        RowValue(notifText, notifTone)
        // Emitted after RowValue, so the chevron follows the status text within the row scope.
        RowChevron()
    }
}
