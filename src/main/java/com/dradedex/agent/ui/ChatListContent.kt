package com.dradedex.agent.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.dradedex.agent.R
import com.dradedex.agent.cap.web.KeptPage
import com.dradedex.agent.ui.components.GlassBackdrop
import com.dradedex.agent.ui.components.glassSource

/**
 * The conversation `LazyColumn` and its item lambda.
 */
internal class ChatListContent(
  private val menuOpen: Boolean,
  private val lift: Animatable<Float, AnimationVector1D>,
  private val reduceMotion: Boolean,
  private val backdrop: GlassBackdrop?,
  private val listState: LazyListState,
  private val density: Density,
  private val uiState: State<ChatUi>,
  private val input: MutableState<String>,
  private val vm: ChatViewModel,
  private val openRun: (String) -> Unit,
  private val loadSource: suspend (String) -> EvidenceSource?,
  private val openSource: (id: String, href: String) -> Unit,
  private val kept: KeptPage?,
  private val phoneSetupNeeded: Boolean,
  private val openPhoneSetup: () -> Unit,
  private val openSettings: () -> Unit,
  private val voiceHolding: MutableState<Boolean>,
  private val topHeight: MutableIntState,
  private val composerHeight: MutableIntState,
) : @Composable () -> Unit {
  // It spans the whole screen so messages scroll UNDER the translucent bar and composer.
  @Composable
  override fun invoke() {
    // lift is passed as a lambda, so its animated value is read where the modifier uses it rather
    // than captured once here.
    val modifier = Modifier.fillMaxSize()
      .behindMenu(menuOpen) { lift.value }
      .voiceDim(voiceHolding.value, reduceMotion)
      .glassSource(backdrop)
    LazyColumn(
      modifier = modifier,
      state = listState,
      // The inset is the measured height of the top bar and the composer, plus a 4dp
      // gap at the top and a 12dp gap at the bottom.
      contentPadding =
        PaddingValues(
          start = 16.dp,
          top = with(density) { topHeight.value.toDp() } + 4.dp,
          end = 16.dp,
          bottom = with(density) { composerHeight.value.toDp() } + 12.dp,
        ),
      // Re-keyed on every input it reads: the lambda is held by the lazy-list scope, so
      // one remembered without keys would keep the values it saw at first composition.
      content =
        remember<LazyListScope.() -> Unit>(
          uiState, input, vm, reduceMotion, openRun, loadSource, openSource, kept,
          phoneSetupNeeded, openPhoneSetup, openSettings,
        ) {
          {
            // The placeholder appears only when there are no exchanges and nothing is blocked;
            // when something is blocked, the need card shows instead.
            if (uiState.value.exchanges.isEmpty() && uiState.value.blocked == null) {
              // The callback only replaces the composer text; nothing is sent from here.
              item(key = "empty") { EmptyChat(ui = uiState.value) { text -> input.value = text } }
            }
            uiState.value.exchanges.forEachIndexed { index, exchange ->
              // The operating pip belongs to the running turn and nowhere else — not to
              // every turn while the machine holds.
              val operating = index == uiState.value.exchanges.lastIndex && uiState.value.operatingPhone
              // The conversation id and takeover stage are shared by every turn; only index and
              // operating differ.
              exchange(
                index, exchange, uiState.value.conversationId, uiState.value.takeoverStage, vm, reduceMotion,
                operating, openRun, loadSource, openSource, kept,
              )
            }
            // Shown only while phone setup is still needed and the conversation has exchanges.
            if (phoneSetupNeeded && uiState.value.exchanges.isNotEmpty()) {
              // The fixed keys "empty", "phone-setup" and "blocked" must not match any key an
              // exchange adds, since LazyColumn rejects duplicate keys.
              item(key = "phone-setup") { PhoneSetup(openPhoneSetup) }
            }
            // When present, the need card comes last, after the exchanges and the setup card.
            uiState.value.blocked?.let { idle ->
              item(key = "blocked") {
                // The tap goes through vm.openPhoneControl, which receives openSettings as a
                // callback rather than it being called here.
                NeedCard(
                  title = stringResource(R.string.chat_cannot_start),
                  body = stringResource(R.string.chat_missing, idle.joinToString(stringResource(R.string.list_sep)) { StatusCopy.banner(it).title }),
                ) { vm.openPhoneControl { openSettings() } }
              }
            }
          }
        },
    )
  }
}
