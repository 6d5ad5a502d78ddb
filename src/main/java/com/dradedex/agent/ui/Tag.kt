package com.dradedex.agent.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** A short label on a timeline step (model, verdict, guard, confirmation), drawn as a chip in its tone. */
data class Tag(val text: String, val tone: TagTone)

/** A group heading over a card of rows (e.g. a memory kind). */
@Composable
fun Tag(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = HanaTheme.colors.ink2, style = HanaType.label)
}
