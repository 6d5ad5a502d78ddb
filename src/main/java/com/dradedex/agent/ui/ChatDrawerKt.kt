package com.dradedex.agent.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaTheme

/**
 * Must be assigned before any row is composed; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
private lateinit var NavShape: RoundedCornerShape

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConversationEntry(
    conversation: DrawerConversation,
    onSelect: (DrawerConversation) -> Unit,
    onLongSelect: (DrawerConversation, Rect) -> Unit,
) {
    val colors = HanaTheme.colors
    val interactive = conversation.id != null
    val haptic = LocalHapticFeedback.current
    // Refreshed on every layout pass, so the menu anchors to the row's current window position
    // after scrolling.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // Track the row's window bounds so the long-press menu can anchor to it.
    val base = Modifier
        .padding(horizontal = 12.dp, vertical = 2.dp)
        .fillMaxWidth()
        .onGloballyPositioned { coordinates ->
            bounds = Rect(coordinates.positionInWindow(), coordinates.size.toSize())
        }
    val surface = if (conversation.current) {
        Modifier
            .cardSurface(colors, NavShape)
            .border(0.6.dp, colors.accent.copy(alpha = 0.35f), NavShape)
    } else Modifier
    // Rows with an id keep the long-press menu even when disabled: enabled is checked inside
    // onClick, not passed to combinedClickable, so it gates only the tap.
    val clickable = if (interactive) {
        val menuActionsLabel = stringResource(R.string.drawer_actions)
        Modifier.combinedClickable(
            onLongClickLabel = menuActionsLabel,
            onLongClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongSelect(conversation, bounds)
            },
            onClick = {
                if (conversation.enabled) onSelect(conversation)
            },
        )
    } else {
        // Rows without an id get no menu, and the tap is switched off entirely when the
        // conversation is not enabled.
        Modifier.clickable(enabled = conversation.enabled) { onSelect(conversation) }
    }
    // Order matters: clip precedes the click modifier so the ripple stays inside NavShape, alpha
    // dims surface and content together, and the last padding lies inside the touch area.
    Column(
        base
            .then(surface)
            .clip(NavShape)
            .then(clickable)
            .testTag("conversation-row")
            .alpha(if (conversation.enabled) 1f else 0.45f)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ConversationRowContent(conversation)
    }
}
