package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.ui.components.CapabilityTag
import com.dradedex.agent.ui.components.TagTone

/**
 * Monospace gives every character of a model id the same width.
 */
val ModelIdStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 12.sp,
)

/** Parses [s] as a strictly positive integer made of digits only; anything else is null. */
private fun positiveInt(s: String): Int? =
    s.trim().takeIf { text -> text.all { it in '0'..'9' } }?.toIntOrNull()?.takeIf { it > 0 }

/** Capability tags of [o]; highlighted tags use the accent tone only when [accent] is set. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Tags(o: ModelOption, forVision: Boolean = false, accent: Boolean = true) {
    // Tags that overflow the width wrap onto further rows, 5dp apart within a row and 4dp between
    // rows.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Tags render in the order ModelSetupCopy.tags returns them; forVision only reaches that
        // call.
        for ((label, highlighted) in ModelSetupCopy.tags(o, forVision)) {
            CapabilityTag(label, if (highlighted && accent) TagTone.Accent else TagTone.Neutral)
        }
    }
}
