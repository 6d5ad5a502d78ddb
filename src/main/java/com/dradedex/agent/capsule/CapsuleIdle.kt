package com.dradedex.agent.capsule

import com.dradedex.agent.chat.CurrentChat

object CapsuleIdle {
    // The idle card's chat: the recent one (or an empty one) when there is no current chat, a blank
    // fresh one for a new chat, or the open chat resumed under its title.
    fun chat(current: CurrentChat?, recent: CardView.Chat?, title: (String) -> String? = { null }): CardView.Chat =
        when (current) {
            // With no current or recent chat, the card gets a null-id chat that is not marked
            // fresh.
            null -> recent ?: CardView.Chat(null)
            CurrentChat.Fresh -> CardView.Chat(null, fresh = true)
            is CurrentChat.Open -> CardView.Chat(current.id, title = title(current.id), resumed = true)
        }
}
