/*
 * Draws one message bubble in accent colours, with its width capped relative to a value given at
 * construction.
 */
package com.dradedex.agent.capsule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaColors

// Text bubble no wider than 80% of maxWidth.
internal class ThreadBubbleText(private val maxWidth: Float, private val hana: HanaColors) {
    @Composable
    operator fun invoke(text: String) {
        // maxWidth is read as dp, so a maxWidth of 300 caps the bubble at 240.dp; shorter text
        // stays narrower.
        Text(text = text, modifier = Modifier.widthIn(max = (maxWidth * 0.8f).dp).background(hana.accent, BubbleShape).padding(horizontal = 11.dp, vertical = 7.dp), color = hana.onAccent, style = Body)
    }
}
