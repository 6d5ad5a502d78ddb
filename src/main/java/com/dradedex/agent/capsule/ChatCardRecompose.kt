package com.dradedex.agent.capsule

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Re-invokes the chat card content with its captured arguments.
class ChatCardRecompose(private val chat: CardView.Chat, private val thread: ChatThread?, private val actions: CardActions, private val navTitle: Function3<*, *, *, *>, private val navM: Float, private val navModifier: Modifier, private val tab: Function2<*, *, *>, private val modifier: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Forwards every captured argument unchanged, with composer and changed last, so each
        // restart repeats the same call.
        com.dradedex.agent.capsule.CapsuleCardContent(chat, thread, actions, navTitle, navM, navModifier, tab, modifier, composer, changed)
    }
}
