/*
 * Renders the shape dialog's fixed label in semibold accent color, as a RowScope extension usable
 * only inside a Row.
 */
package com.dradedex.agent.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dradedex.agent.ui.theme.HanaColors

@Composable
fun RowScope.GrokBotShapeDialogTextContent(colors: HanaColors) {
    Text("\u5b8c\u6210", color = colors.accent, fontWeight = FontWeight.SemiBold)
}
