package com.dradedex.agent.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The bodies of the drawer's split-out lambdas (ChatDrawerLambda19/20/21/41/43), where the
// long-press menu's state is the pressed conversation alone.

/** Runs [action], then settles the menu's [lift] to zero (a snap under [reduceMotion]) and closes the menu. */
private fun settleMenu(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<DrawerConversation?>,
    action: () -> Unit,
) {
    action()
    scope.launch {
        if (reduceMotion) lift.snapTo(0f) else lift.animateTo(0f, tween(durationMillis = 140, easing = HanaMotion.decelerate))
        acting.value = null
    }
}

/** The menu's Pin: flips the pin of conversation [id] from what the row showed. */
internal fun chatDrawerLambda19(
    vm: ChatViewModel,
    id: String,
    row: DrawerConversation,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<DrawerConversation?>,
) = settleMenu(scope, reduceMotion, lift, acting) { vm.setPinned(id, !row.pinned) }

/** The menu's Rename: the row becomes the rename dialog's target. */
internal fun chatDrawerLambda20(
    row: DrawerConversation,
    renameTarget: MutableState<DrawerConversation?>,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<DrawerConversation?>,
) = settleMenu(scope, reduceMotion, lift, acting) { renameTarget.value = row }

/** The menu's Delete: the row becomes the delete dialog's target (its impact is read when the dialog shows). */
@Suppress("UNUSED_PARAMETER")
internal fun chatDrawerLambda21(
    row: DrawerConversation,
    vm: ChatViewModel,
    id: String,
    deleteTarget: MutableState<DrawerConversation?>,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<DrawerConversation?>,
) = settleMenu(scope, reduceMotion, lift, acting) { deleteTarget.value = row }

/** The drawer list's sections: a tap opens the row, a long press hands its id and row to [onActions]. */
internal fun chatDrawerLambda41(
    sections: DrawerSections,
    onBusyTap: () -> Unit,
    onOpen: (DrawerConversation) -> Unit,
    onActions: (String, DrawerConversation) -> Unit,
    busy: Boolean,
    colors: HanaColors,
    list: LazyListScope,
) {
    val rows = sections.running + sections.pinned + sections.recent
    addDrawerSections(
        sections,
        onBusyTap,
        { id -> rows.firstOrNull { it.id == id }?.let(onOpen) },
        { row, id -> onActions(id, row) },
        !busy,
        colors,
        list,
    )
}

/** The drawer panel with its actions in the order the split-out lambda holds them. */
@Suppress("LongParameterList")
@Composable
internal fun chatDrawerLambda43(
    check: Prerequisites.Check,
    sections: DrawerSections,
    newEnabled: Boolean,
    onNew: () -> Unit,
    onPlans: () -> Unit,
    onMemory: () -> Unit,
    onBrowser: () -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onSelect: (String) -> Unit,
    onAbout: () -> Unit,
    aboutSelected: Boolean,
    onAvatar: () -> Unit,
    onActions: (String, DrawerConversation) -> Unit,
) = ChatDrawer(
    check = check,
    sections = sections,
    newEnabled = newEnabled,
    onNew = onNew,
    onPlans = onPlans,
    onMemory = onMemory,
    onBrowser = onBrowser,
    onSearch = onSearch,
    onSettings = onSettings,
    onOpen = { row -> row.id?.let(onSelect) },
    onAbout = onAbout,
    aboutSelected = aboutSelected,
    onAvatar = onAvatar,
    onConversationRect = { row, _ -> row.id?.let { onActions(it, row) } },
)
