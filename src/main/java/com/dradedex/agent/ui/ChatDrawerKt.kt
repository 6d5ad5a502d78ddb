/*
 * Renders one conversation row in the drawer and connects the drawer's close, Back and long-press
 * menu actions to Compose state. Each row records its window bounds, so a long press can pass both
 * the conversation and its bounds to onLongSelect. Every menu action (pin, rename, delete) goes
 * through closeMenu: the action runs at once, then the lift Animatable settles to zero, and only
 * then is the acting state cleared. Rename and delete take two steps: the select handler fills
 * renameTarget or deleteState, and the matching confirm function clears that state before calling
 * the model.
 */
package com.dradedex.agent.ui

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.dradedex.agent.chat.DeleteImpact
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaMotion
import com.dradedex.agent.ui.theme.HanaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A conversation with a null id is not interactive. It gets no long-press menu, only a plain click
 * that is active while enabled is true.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationEntry(
    conversation: DrawerConversation,
    onSelect: (DrawerConversation) -> Unit,
    onLongSelect: (DrawerConversation, Rect) -> Unit,
) {
    val colors = HanaTheme.colors
    val interactive = conversation.id != null
    val haptic = LocalHapticFeedback.current
    // Remembered across recompositions and replaced on every layout pass. It stays Rect.Zero until
    // the row has been positioned once, so a long press before that would report zero bounds.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // Track the row's window bounds so the long-press menu can anchor to it.
    val base = Modifier
        .padding(horizontal = 12.dp, vertical = 2.dp)
        .fillMaxWidth()
        .onGloballyPositioned { coordinates ->
            bounds = Rect(coordinates.positionInWindow(), coordinates.size.toSize())
        }
    // Only the current conversation is drawn with the card surface and the accent border at 35%
    // alpha.
    val surface = if (conversation.current) {
        Modifier
            .cardSurface(colors, NavShape)
            .border(0.6.dp, colors.accent.copy(alpha = 0.35f), NavShape)
    } else Modifier
    // On interactive rows a long press still works when enabled is false. Only the tap checks
    // enabled.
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
        // Here enabled turns the whole click off, so a disabled row with no id ignores every
        // press.
        Modifier.clickable(enabled = conversation.enabled) { onSelect(conversation) }
    }
    // The order of modifiers matters. The surface and border are drawn before the clip, and the
    // clip comes before the click, so the ripple stays inside NavShape. Alpha dims disabled rows
    // to 0.45. The inner padding comes last, so it sits inside the clickable area.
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

/**
 * Closes the drawer and runs [onDismiss] right away, without waiting for the close.
 * Under reduce motion the drawer snaps shut instead of animating.
 */
internal fun closeDrawer(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    drawerState: DrawerState,
    onDismiss: () -> Unit = {},
) {
    // Only the close animation runs in the coroutine. Under reduce motion, snapTo replaces the
    // animated close.
    scope.launch { if (reduceMotion) drawerState.snapTo(DrawerValue.Closed) else drawerState.close() }
    onDismiss()
}

/** Search/settings navigate away: the drawer snaps shut and [navigate] runs. */
internal fun leaveDrawer(scope: CoroutineScope, drawerState: DrawerState, navigate: () -> Unit) {
    // This snaps shut whether or not reduce motion is on. navigate() is called before the snap has
    // finished.
    scope.launch { drawerState.snapTo(DrawerValue.Closed) }
    navigate()
}

/**
 * System Back: with the drawer closed the chat screen hides to the launcher via
 * `moveTaskToBack`; otherwise the drawer closes (snapping under reduce motion).
 */
internal fun handleBack(
    drawerClosed: Boolean,
    activity: Activity?,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    drawerState: DrawerState,
) {
    // If the drawer is closed and activity is null, Back does nothing.
    if (drawerClosed) {
        activity?.moveTaskToBack(true)
    } else {
        // This uses the same close rule as closeDrawer, but runs no callback.
        scope.launch { if (reduceMotion) drawerState.snapTo(DrawerValue.Closed) else drawerState.close() }
    }
}

/** Bounds of the long-pressed conversation row. */
internal typealias LiftBounds = Rect

/**
 * Runs the menu action, then settles the lift back to zero (a 140ms fade, or a snap
 * under reduce motion) and clears the acting row once the settle ends.
 */
internal fun closeMenu(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, LiftBounds>?>,
    onDone: () -> Unit = {},
) {
    // The action fires first, before the settle. The row stays lifted through the
    // fade: acting is cleared only when the settle ends.
    onDone()
    // The settle takes 140ms with the decelerate easing. acting.value is set to null only after
    // animateTo or snapTo returns.
    scope.launch {
        if (!reduceMotion) lift.animateTo(0f, tween(durationMillis = 140, easing = HanaMotion.decelerate))
        else lift.snapTo(0f)
        acting.value = null
    }
}

/** Conversation awaiting delete confirmation, with what deleting it would affect. */
internal typealias DeleteDraft = Pair<DrawerConversation, DeleteImpact>

/**
 * Flips the pinned flag from the copy taken at long-press time. For example, c.pinned == true
 * calls setPinned(id, false).
 */
internal fun onPinSelected(
    model: ChatViewModel, id: String, c: DrawerConversation,
    scope: CoroutineScope, reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, LiftBounds>?>,
) {
    closeMenu(scope, reduceMotion, lift, acting) { model.setPinned(id, !c.pinned) }
}

/**
 * Stores c as the rename target. renameConfirmed later clears it and applies the new title.
 */
internal fun onRenameSelected(
    c: DrawerConversation,
    renameTarget: MutableState<DrawerConversation?>,
    scope: CoroutineScope, reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, LiftBounds>?>,
) {
    closeMenu(scope, reduceMotion, lift, acting) { renameTarget.value = c }
}

/**
 * The delete impact is computed when Delete is chosen, not when the delete is confirmed, and it is
 * kept with the conversation in deleteState.
 */
internal fun onDeleteSelected(
    c: DrawerConversation, model: ChatViewModel, id: String,
    deleteState: MutableState<DeleteDraft?>,
    scope: CoroutineScope, reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, LiftBounds>?>,
) {
    closeMenu(scope, reduceMotion, lift, acting) {
        deleteState.value = c to model.deleteImpact(id)
    }
}

/**
 * The target is cleared first, so the rename state ends even when c.id is null and no rename is
 * sent to the model.
 */
internal fun renameConfirmed(
    c: DrawerConversation,
    renameTarget: MutableState<DrawerConversation?>,
    model: ChatViewModel,
    newTitle: String,
) {
    renameTarget.value = null
    c.id?.let { model.renameConversation(it, newTitle) }
}

/**
 * deleteState is cleared first. A conversation with a null id only clears the state and deletes
 * nothing.
 */
internal fun deleteConfirmed(
    c: DrawerConversation,
    model: ChatViewModel,
    deleteState: MutableState<Pair<DrawerConversation, DeleteImpact>?>,
) {
    deleteState.value = null
    c.id?.let { model.deleteConversation(it) }
}

/**
 * Returns the current value of pulse. Reading it during composition or drawing registers the
 * state, so later changes cause an update.
 */
private fun pulseValue(pulse: State<Float>): Float = pulse.value

/**
 * Reads the same value as pulseValue.
 */
private fun pulseAlpha(pulse: State<Float>): Float = pulse.value
