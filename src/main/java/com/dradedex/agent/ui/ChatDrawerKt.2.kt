package com.dradedex.agent.ui

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import com.dradedex.agent.chat.DeleteImpact
import com.dradedex.agent.ui.theme.HanaMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    scope.launch { if (reduceMotion) drawerState.snapTo(DrawerValue.Closed) else drawerState.close() }
    onDismiss()
}

/** Search/settings navigate away: the drawer snaps shut and [navigate] runs. */
internal fun leaveDrawer(scope: CoroutineScope, drawerState: DrawerState, navigate: () -> Unit) {
    // This snaps even when reduce motion is off, and navigate runs without waiting for it.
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
    if (drawerClosed) {
        // With no activity, Back does nothing here. Passing true lets the task move back even when
        // this activity is not its root.
        activity?.moveTaskToBack(true)
    } else {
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
    scope.launch {
        if (!reduceMotion) lift.animateTo(0f, tween(durationMillis = 140, easing = HanaMotion.decelerate))
        else lift.snapTo(0f)
        // If the settle coroutine is cancelled, say by scope cancellation or another animation on
        // lift, this line is skipped and the acting row stays set.
        acting.value = null
    }
}

/** Conversation awaiting delete confirmation, with what deleting it would affect. */
private typealias DeleteDraft = Pair<DrawerConversation, DeleteImpact>

private fun onPinSelected(
    model: ChatViewModel, id: String, c: DrawerConversation,
    scope: CoroutineScope, reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, LiftBounds>?>,
) {
    // The new value is the inverse of the pinned flag captured when the menu opened, not a fresh
    // read of the model.
    closeMenu(scope, reduceMotion, lift, acting) { model.setPinned(id, !c.pinned) }
}

private fun onRenameSelected(
    c: DrawerConversation,
    renameTarget: MutableState<DrawerConversation?>,
    scope: CoroutineScope, reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, LiftBounds>?>,
) {
    closeMenu(scope, reduceMotion, lift, acting) { renameTarget.value = c }
}

private fun onDeleteSelected(
    c: DrawerConversation, model: ChatViewModel, id: String,
    deleteState: MutableState<DeleteDraft?>,
    scope: CoroutineScope, reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, LiftBounds>?>,
) {
    closeMenu(scope, reduceMotion, lift, acting) {
        // The impact is computed when Delete is chosen, so the confirmation shows that snapshot
        // even if things change before confirming.
        deleteState.value = c to model.deleteImpact(id)
    }
}

private fun renameConfirmed(
    c: DrawerConversation,
    renameTarget: MutableState<DrawerConversation?>,
    model: ChatViewModel,
    newTitle: String,
) {
    renameTarget.value = null
    // The dialog closes first; a conversation with no id is never renamed, and newTitle is passed
    // through as given.
    c.id?.let { model.renameConversation(it, newTitle) }
}

private fun deleteConfirmed(
    c: DrawerConversation,
    model: ChatViewModel,
    deleteState: MutableState<Pair<DrawerConversation, DeleteImpact>?>,
) {
    deleteState.value = null
    // The dialog closes first; a conversation with no id is never deleted.
    c.id?.let { model.deleteConversation(it) }
}

private fun pulseValue(pulse: State<Float>): Float = pulse.value

private fun pulseAlpha(pulse: State<Float>): Float = pulse.value
