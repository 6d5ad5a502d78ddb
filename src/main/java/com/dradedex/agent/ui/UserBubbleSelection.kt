/*
 * Builds a composable renderer for the user's message text: invoking the returned lambda with the
 * words draws them in an accent-coloured bubble no wider than max. Selection colours reach the
 * inner text through a composition local, giving an accent handle and a translucent onAccent
 * highlight. The key is passed as the message area's metaKey.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dradedex.agent.core.agent.QuoteMessage
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme

/** Selectable body of the user's bubble, with text selection tinted to the accent colours. */
@Composable
fun UserBubbleSelection(key: String, max: Dp): @Composable (words: String) -> Unit = {
    val colors = HanaTheme.colors
    CompositionLocalProvider(
        LocalTextSelectionColors provides TextSelectionColors(
            handleColor = colors.accent,
            backgroundColor = colors.onAccent.copy(alpha = 0.35f),
        ),
    ) {
        // Only content composed inside this provider block gets these selection colours. The width
        // cap precedes the background, so the bubble shape is filled within the capped width.
        MessageArea(
            metaKey = key,
            who = QuoteMessage.From.You,
            body = it,
            actionsTag = "selectable-user",
            modifier = Modifier
                .widthIn(max = max)
                .background(colors.accent, HanaShapes.userBubble),
            actions = { UserBubbleActions(colors, it) },
            content = { UserBubbleText(it) },
        )
    }
}
