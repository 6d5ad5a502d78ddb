package com.dradedex.agent.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.cap.web.KeptPage
import com.dradedex.agent.chat.SharedFile
import com.dradedex.agent.core.agent.QuoteMessage
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.takeover.Takeover
import com.dradedex.agent.task.SteerState
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.GlassBackdrop
import com.dradedex.agent.ui.components.GrokBotAvatar
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaCard
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.SelectChip
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.rememberGlassBackdrop
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import com.dradedex.agent.voice.VoiceSource
import com.dradedex.agent.confirm.ConfirmationNotifier
import com.dradedex.agent.record.RunStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The chat destination as MainActivity's drawer hosts it: [HanaRootContent] over the activity's
 * own navigation state, opening runs and sources by pushing their routes on [stack].
 */
@Suppress("LongParameterList")
@Composable
fun chatContent(
    viewModel: ChatViewModel,
    status: Prerequisites.Check,
    stack: NavStack,
    openRun: (String) -> Unit,
    onFix: (Fix) -> Unit,
    context: Context,
    openSource: (String, String) -> Unit,
    phoneSetupNeeded: Boolean,
    phoneStatus: SystemStatus,
    openDrawer: () -> Unit,
) {
    val app = context.applicationContext as HanaApp
    ChatScreen(
        vm = viewModel,
        prereqCheck = status,
        frames = app.taskState.frames,
        phoneScreenOpen = app.tasks.webScreenOpen,
        reduceMotion = HanaTheme.reduceMotion,
        onOpenDrawer = openDrawer,
        onOpenSettings = { stack.push(Route.Settings) },
        onOpenRun = { id ->
            openRun(id)
            stack.push(Route.Run)
        },
        showPhoneSetupHint = phoneSetupNeeded && phoneStatus.builtinShell != BuiltinShellStatus.Running,
        onPhoneSetup = { onFix(Fix.OpenPhoneSetup) },
        evidenceSource = { id -> loadEvidence(context, id) },
        onOpenSource = { runId, text ->
            openSource(runId, text)
            stack.push(Route.Source)
        },
        voiceSource = app.voice,
        onSpeechModel = { stack.push(Route.SpeechModel) },
    )
}

/** Where the answer of run [runId] came from, read from its event log off the main thread. */
private suspend fun loadEvidence(context: Context, runId: String): EvidenceSource? = withContext(Dispatchers.IO) {
    evidenceSource(RunStore(context).events(runId)) { pkg -> ConfirmationNotifier.appLabel(context, pkg) }
}

/**
 * The chat: the thread of exchanges under a glass header, the composer at the bottom, the agent's
 * picture-in-picture and the long-press message menu over them.
 */
@Suppress("LongParameterList", "LongMethod")
@Composable
fun ChatScreen(
    vm: ChatViewModel,
    prereqCheck: Prerequisites.Check,
    frames: StateFlow<Bitmap?>,
    phoneScreenOpen: StateFlow<Boolean>,
    reduceMotion: Boolean,
    onOpenDrawer: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenRun: (String) -> Unit,
    showPhoneSetupHint: Boolean,
    onPhoneSetup: () -> Unit,
    evidenceSource: suspend (String) -> EvidenceSource?,
    onOpenSource: (String, String) -> Unit,
    voiceSource: VoiceSource,
    onSpeechModel: () -> Unit,
) {
    val ui = vm.ui.collectAsState()
    val frame by frames.collectAsState()
    val webContent by phoneScreenOpen.collectAsState()
    val kept by vm.keptPage.collectAsState()
    val others = vm.otherRunning.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val listState = rememberLazyListState()
    val lift = remember { Animatable(0f) }
    val topHeight = remember { mutableIntStateOf(0) }
    val composerHeight = remember { mutableIntStateOf(0) }
    val input = rememberSaveable { mutableStateOf("") }
    val voiceHolding = remember { mutableStateOf(false) }
    val isRecentlyDone = remember { mutableStateOf(false) }
    val showTopShapeDialog = remember { mutableStateOf(false) }
    val editRequest = remember { mutableIntStateOf(0) }
    val menu = remember { mutableStateOf<MessageTarget?>(null) }
    val selecting = remember { mutableStateOf<String?>(null) }
    val backdrop = rememberGlassBackdrop()
    val last = ui.value.exchanges.lastOrNull()

    // A turn that just finished marks the header for a moment.
    LaunchedEffect(last?.runId, last?.status) {
        if (last != null && !last.live && last.status == ExchangeStatus.Done) {
            isRecentlyDone.value = true
            delay(RECENTLY_DONE_MS)
            isRecentlyDone.value = false
        }
    }
    // New messages and a new conversation bring the end of the thread into view.
    LaunchedEffect(ui.value.conversationId, ui.value.exchanges.size) {
        val end = listState.layoutInfo.totalItemsCount - 1
        if (end > 0) listState.scrollTo(true, end)
    }

    val menuHost = MessageMenuHost(
        selecting = selecting.value,
        open = { target ->
            menu.value = target
            scope.launch { if (reduceMotion) lift.snapTo(1f) else lift.animateTo(1f) }
        },
        endSelect = { selecting.value = null },
    )
    val content = ChatScreenBoxContent(
        menuHost, last, vm, kept, menu.value != null, lift, topHeight, composerHeight, input, prereqCheck,
        backdrop, reduceMotion, voiceSource, onSpeechModel, context, frame, webContent, listState,
        showPhoneSetupHint, scope, density, ui, onOpenRun, evidenceSource, onOpenSource, onPhoneSetup,
        onOpenSettings, voiceHolding, onOpenDrawer, others, isRecentlyDone, showTopShapeDialog, editRequest,
        menu, selecting,
    )
    Box(Modifier.fillMaxSize().background(HanaTheme.colors.bg).testTag("chat-screen")) {
        with(content) { Content() }
    }
}
