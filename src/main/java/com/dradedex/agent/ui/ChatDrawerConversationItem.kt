/*
 * Draws the conversation at a given index of the captured list as a ConversationEntry, passing the
 * open and actions callbacks through unchanged.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

internal class ChatDrawerConversationItem(
    private val items: List<DrawerConversation>,
    private val onOpen: (DrawerConversation) -> Unit,
    private val onActions: (DrawerConversation, Rect) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws rather than drawing an empty entry.
        val conversation = items[index]
        ConversationEntry(conversation, onOpen, onActions)
    }
}
