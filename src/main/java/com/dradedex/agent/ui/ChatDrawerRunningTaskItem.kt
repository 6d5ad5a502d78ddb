/*
 * Draws the running task at a given index of the captured conversation list as a RunningTaskCard,
 * passing the open and actions callbacks through unchanged.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

internal class ChatDrawerRunningTaskItem(
    private val items: List<DrawerConversation>,
    private val onOpen: (DrawerConversation) -> Unit,
    private val onActions: (DrawerConversation, Rect) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here.
        val conversation = items[index]
        RunningTaskCard(conversation, onOpen, onActions)
    }
}
