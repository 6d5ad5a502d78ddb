package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatDrawerConversationItem(
    private val items: List<Any?>,
    private val onOpen: Function1<DrawerConversation, Unit>,
    private val onActions: Function2<String, DrawerConversation, Unit>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This cast fails at runtime if the entry at index is null or not a DrawerConversation, so
        // items must hold only conversations.
        val conversation = items.get(index) as DrawerConversation
        ConversationEntry(conversation, onOpen, onActions)
    }
}
