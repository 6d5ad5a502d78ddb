package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatDrawerRunningTaskItem(
    private val items: List<Any?>,
    private val onOpen: Function1<DrawerConversation, Unit>,
    private val onActions: Function2<String, DrawerConversation, Unit>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast fails at runtime if the entry is null or not a DrawerConversation, so this list
        // must hold only conversations.
        val conversation = items.get(index) as DrawerConversation
        RunningTaskCard(conversation, onOpen, onActions)
    }
}
