/*
 * Shows a switch that reflects sees and passes each toggle unchanged to onVision, tagged
 * "model-sees-images" so UI tests can find it.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.dradedex.agent.ui.components.HanaSwitch

/** 「用作」面板里的视觉开关。 */
@Composable
internal fun RowScope.UseAsSheetVisionSwitch(
    sees: Boolean,
    onVision: (Boolean) -> Unit,
) {
    HanaSwitch(checked = sees, onCheckedChange = onVision, modifier = Modifier.testTag("model-sees-images"))
}
