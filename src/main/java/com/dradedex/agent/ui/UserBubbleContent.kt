package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaShapes

/** A sent user message, drawn on the user-bubble shape in the accent colour. */
internal class UserBubbleContent(private val colors: HanaColors, private val words: String) {
    @Composable operator fun invoke() {
        // The text sits in LiftedMessage's content slot, so it draws on the user-bubble shape.
        LiftedMessage(HanaShapes.userBubble, colors.accent) {
            UserBubbleText(words)
        }
    }
}
