package com.dradedex.agent.capsule

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Re-invokes the chat card content with its captured arguments.
class ChatCardRecompose(private val chat: CardView.Chat, private val thread: ChatThread?, private val actions: CardActions, private val navTitle: @Composable (String?) -> Unit, private val navM: Float, private val navModifier: Modifier, private val tab: @Composable () -> Unit) {
    @Composable
    operator fun invoke() {
        // Forwards every captured argument unchanged, so each recomposition repeats the same call.
        com.dradedex.agent.capsule.CapsuleCardContent(chat, thread, actions, navTitle, navM, navModifier, tab)
    }
}
