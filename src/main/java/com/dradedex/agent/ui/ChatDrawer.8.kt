package com.dradedex.agent.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.dradedex.agent.chat.ConversationSummary
import com.dradedex.agent.chat.DeleteImpact
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.ui.components.GrokBotShapeDialog
import com.dradedex.agent.ui.components.glassBlurSupported
import com.dradedex.agent.ui.theme.HanaMotion
import com.dradedex.agent.ui.theme.HanaTheme
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

@Composable
fun ChatWithDrawer(
  vm: ChatViewModel,
  check: Prerequisites.Check,
  reduceMotion: Boolean,
  conversations: () -> List<ConversationSummary>,
  conversationChanges: Flow<String> = emptyFlow(),
  titleFor: (String) -> String = { "" },
  onPlans: () -> Unit,
  onMemory: () -> Unit,
  onBrowser: () -> Unit,
  onNewChat: () -> Unit = {},
  onSettings: () -> Unit,
  onHome: () -> Unit = {},
  enabled: Boolean = false,
  /** Opens the drawer when set. */
  reopen: Boolean = false,
  onReopened: () -> Unit = {},
  content: @Composable (() -> Unit) -> Unit,
) {
  val drawerState = rememberDrawerState(DrawerValue.Closed)
  val scope = rememberCoroutineScope()
  // Runs again when the flag flips back to false but does nothing then. The drawer snaps open with
  // no animation, and onReopened lets the caller clear the flag so a later true can open it again.
  LaunchedEffect(reopen) {
    if (reopen) {
      drawerState.snapTo(DrawerValue.Open)
      onReopened()
    }
  }
  val ui by vm.ui.collectAsState()
  val otherRunning by vm.otherRunning.collectAsState()
  // Back over the drawer closes the drawer, not the chat under it.
  val drawerOpen = drawerState.targetValue == DrawerValue.Open || drawerState.isOpen
  val activity = LocalContext.current.findActivity()
  BackHandler {
    if (drawerOpen) {
      scope.launch {
        if (reduceMotion) drawerState.snapTo(DrawerValue.Closed) else drawerState.close()
      }
    } else {
      // With the drawer closed, back sends the whole task to the background rather than finishing
      // the activity. With no activity it does nothing.
      activity?.moveTaskToBack(true)
    }
  }

  var revision by remember { mutableIntStateOf(0) }
  // Each emission bumps revision so the panel rereads conversations. Collection restarts if a new
  // flow is passed in.
  LaunchedEffect(conversationChanges) { conversationChanges.collect { revision++ } }

  val deleted by vm.deleted.collectAsState()
  var acting by remember { mutableStateOf<Pair<DrawerConversation, Rect>?>(null) }
  val lift = remember { Animatable(0f) }
  // The long-press menu lifts in once a conversation is picked.
  LaunchedEffect(acting) {
    if (acting != null) {
      if (!reduceMotion) lift.animateTo(1f, tween(200, easing = HanaMotion.decelerate))
      else lift.snapTo(1f)
    }
  }

  // Drops the menu, then runs the picked action.
  fun closeMenu(then: (() -> Unit)? = null) {
    scope.launch {
      if (reduceMotion) lift.snapTo(0f)
      else lift.animateTo(0f, tween(200, easing = HanaMotion.decelerate))
      // acting is cleared only after the lift reaches 0, so the menu stays drawn while it fades
      // out. The action runs after the menu is gone.
      acting = null
      then?.invoke()
    }
  }

  var renameTarget by remember { mutableStateOf<DrawerConversation?>(null) }
  var deleteTarget by remember { mutableStateOf<Pair<DrawerConversation, DeleteImpact>?>(null) }
  var giant by remember { mutableStateOf(false) }

  val menuOpen = acting != null
  Box(Modifier.fillMaxSize()) {
    ModalNavigationDrawer(
      drawerContent = {
        DrawerPanel(
          drawerOpen = drawerOpen,
          vm = vm,
          check = check,
          reduceMotion = reduceMotion,
          ui = ui,
          otherRunning = otherRunning,
          revision = revision,
          deleted = deleted,
          conversations = conversations,
          titleFor = titleFor,
          enabled = enabled,
          onPlans = onPlans,
          onMemory = onMemory,
          onBrowser = onBrowser,
          onNewChat = onNewChat,
          onSettings = onSettings,
          onHome = onHome,
          onBotTap = { giant = true },
          onLongPress = { row, bounds -> acting = row to bounds },
          closeDrawer = {
            scope.launch {
              if (reduceMotion) drawerState.snapTo(DrawerValue.Closed) else drawerState.close()
            }
          },
        )
      },
      // While the menu is up the drawer blurs behind it and leaves the semantics tree.
      modifier = if (!menuOpen) Modifier else Modifier
        .then(
          if (glassBlurSupported) Modifier.graphicsLayer {
            // Blur follows the menu lift, from 0 to 1. At lift 0.5 the radius is half of MenuBlur.
            val blur = MenuBlur.toPx() * lift.value
            // A radius under half a pixel would not show, so the effect is dropped rather than
            // applied.
            renderEffect = if (blur >= 0.5f) BlurEffect(blur, blur, TileMode.Clamp) else null
          } else Modifier
        )
        .clearAndSetSemantics {},
      drawerState = drawerState,
      gesturesEnabled = true,
      scrimColor = HanaTheme.colors.floatShadow.copy(alpha = 0.28f),
    ) {
      content {
        scope.launch {
          // targetValue also counts, so a tap while the drawer is still opening closes it instead
          // of opening it again.
          if (drawerState.targetValue == DrawerValue.Open || drawerState.isOpen) {
            if (reduceMotion) drawerState.snapTo(DrawerValue.Closed) else drawerState.close()
          } else {
            if (reduceMotion) drawerState.snapTo(DrawerValue.Open) else drawerState.open()
          }
        }
      }
    }

    acting?.let { (row, anchor) ->
      val id = row.id
      // Rows without an id get no menu, so every action below has a non-null id.
      if (id != null) {
        ConversationMenu(
          row,
          anchor,
          { lift.value },
          { closeMenu { vm.setPinned(id, !row.pinned) } },
          { closeMenu { renameTarget = row } },
          { closeMenu { deleteTarget = row to vm.deleteImpact(id) } },
          { closeMenu() },
        )
      }
    }
  }
  renameTarget?.let { row ->
    RenameConversationDialog(
      row.title,
      { newTitle ->
        renameTarget = null
        row.id?.let { vm.rename(it, newTitle) }
      },
      { renameTarget = null },
    )
  }
  deleteTarget?.let { (row, impact) ->
    DeleteConversationDialog(
      row.title,
      impact,
      {
        // The dialog closes first. A row without an id is then not deleted.
        deleteTarget = null
        row.id?.let { vm.delete(it) }
      },
      { deleteTarget = null },
    )
  }
  if (giant) {
    GrokBotShapeDialog { giant = false }
  }
}
