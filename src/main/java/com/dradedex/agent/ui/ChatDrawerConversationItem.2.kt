package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatDrawerConversationItem(
    private val items: List<DrawerConversation>,
    private val onOpen: (Long) -> Unit,
    private val onActions: (Long, String) -> Unit,
) {
    /**
     * Draws the conversation at index with ConversationEntry. Scope is not used, and an
     * out-of-range index throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        ConversationEntry(
            conversation = conversation,
            onOpen = onOpen,
            onActions = onActions,
        )
    }
}
