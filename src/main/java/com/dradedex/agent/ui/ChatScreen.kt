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
import com.dradedex.agent.core.agent.TaskState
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
import com.dradedex.agent.ui.safegate.BiometricSlideToAuthorize
import com.dradedex.agent.ui.safegate.SlideToAuthorize
import com.dradedex.agent.ui.safegate.T3RiskClassifier
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import com.dradedex.agent.voice.VoiceSource
import com.dradedex.agent.confirm.ConfirmationCopy
import com.dradedex.agent.confirm.ConfirmationNotifier
import com.dradedex.agent.record.RunStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Wording of the chat thread's own cards. */
object ChatCardCopy {
    const val EMPTY_TITLE = "What should Hana do?"
    val SUGGESTIONS = listOf("Check tomorrow's weather", "Summarise my unread messages", "Set an alarm for 7:00")
    const val WORKING = "Working…"
    const val STEPS = "Steps"
    const val SOURCE = "Source"
    const val RESUME = "Resume"
    const val TAKE_OVER = "Take over"
    const val HAND_BACK = "Hand back"
    const val FINISHED_MYSELF = "I finished it"
    const val SKIP = "Skip"
    const val STOP = "Stop"
    const val NEEDS_YOU = "Hana needs you"
    const val YOU_HAVE_IT = "You have the phone"
    const val OPERATING = "Using the phone"
    const val PHONE_SETUP = "Set up phone control so Hana can use your apps."
    const val PHONE_SETUP_ACTION = "Set up"
    const val SHARED_FILES = "Shared files"
    const val STEER_TAKEN = "taken"
    const val STEER_WAITING = "waiting"
    const val OPEN_FAILED = "No app can open this file"
    const val FIX = "Fix it"
}

internal const val RECENTLY_DONE_MS = 3_000L

/** The chat's thread under the header and the composer. */
@Suppress("LongParameterList")
@Composable
fun ChatScreenMain(
    menuOpen: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    backdrop: GlassBackdrop?,
    listState: LazyListState,
    density: Density,
    ui: State<ChatUi>,
    input: MutableState<String>,
    vm: ChatViewModel,
    openRun: (String) -> Unit,
    loadSource: suspend (String) -> EvidenceSource?,
    openSource: (String, String) -> Unit,
    kept: KeptPage?,
    phoneSetupNeeded: Boolean,
    openPhoneSetup: () -> Unit,
    openSettings: () -> Unit,
    voiceHolding: MutableState<Boolean>,
    topHeight: MutableIntState,
    composerHeight: MutableIntState,
) {
    ChatListContent(
        menuOpen, lift, reduceMotion, backdrop, listState, density, ui, input, vm, openRun, loadSource,
        openSource, kept, phoneSetupNeeded, openPhoneSetup, openSettings, voiceHolding, topHeight, composerHeight,
    ).invoke()
}

/** A fresh chat: Hana's face and a few goals to start from; a tap puts one in the composer. */
@Composable
fun EmptyChat(ui: ChatUi, onPick: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 96.dp).testTag("empty-chat"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        GrokBotAvatar(size = 72.dp, animated = ui.composer == ComposerMode.Running)
        Text(ChatCardCopy.EMPTY_TITLE, style = HanaType.title, color = HanaTheme.colors.ink)
        @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            ChatCardCopy.SUGGESTIONS.forEach { s -> SelectChip(label = s, selected = false, onClick = { onPick(s) }) }
        }
    }
}

/** What stops a task from starting, with the way to fix it. */
@Composable
fun NeedCard(title: String, body: String, onClick: () -> Unit) {
    HanaCard(Modifier.padding(vertical = 8.dp).testTag("need-card")) {
        Text(title, style = HanaType.bodyStrong, color = HanaTheme.colors.ink)
        Text(body, style = HanaType.sub, color = HanaTheme.colors.ink2, modifier = Modifier.padding(top = 4.dp))
        HanaButton(text = ChatCardCopy.FIX, onClick = onClick,
            size = ButtonSize.Small, modifier = Modifier.padding(top = 8.dp))
    }
}

/** The hint after the thread that phone control is not set up yet. */
@Composable
fun PhoneSetup(onOpen: () -> Unit) {
    HanaCard(Modifier.padding(vertical = 8.dp).testTag("phone-setup-hint")) {
        Text(ChatCardCopy.PHONE_SETUP, style = HanaType.sub, color = HanaTheme.colors.ink2)
        HanaButton(text = ChatCardCopy.PHONE_SETUP_ACTION, onClick = onOpen, size = ButtonSize.Small,
            kind = ButtonKind.Tonal, modifier = Modifier.padding(top = 8.dp))
    }
}

/**
 * One exchange of the thread: the user's goal, the steers typed while it ran, its steps, the
 * status card while it waits for the user, Hana's answer with its run and source, the files the
 * agent shared and the learning notes.
 */
@Suppress("LongParameterList")
fun LazyListScope.exchange(
    index: Int,
    ex: Exchange,
    conversationId: String?,
    takeoverStage: Takeover.Stage,
    vm: ChatViewModel,
    reduceMotion: Boolean,
    operating: Boolean,
    openRun: (String) -> Unit,
    loadSource: suspend (String) -> EvidenceSource?,
    openSource: (String, String) -> Unit,
    kept: KeptPage?,
) {
    item(key = "u$index") {
        val max = (LocalConfiguration.current.screenWidthDp * 0.8f).dp
        val message = AttachmentMessage.parse(ex.goal)
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalAlignment = Alignment.End) {
            if (message.text.isNotBlank()) UserBubbleSelection("u$index", max)(message.text)
            if (conversationId != null) message.items.forEach { item -> SentFile(conversationId, item) }
        }
    }
    ex.steers.forEach { steer ->
        item(key = steerKey(steer.id)) {
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.End) {
                UserBubbleSelection(steerKey(steer.id), (LocalConfiguration.current.screenWidthDp * 0.7f).dp)(steer.text)
                Text(
                    if (steer.state == SteerState.Pending) ChatCardCopy.STEER_WAITING else ChatCardCopy.STEER_TAKEN,
                    style = HanaType.caption, color = HanaTheme.colors.ink3,
                )
            }
        }
    }
    if (ex.steps.isNotEmpty()) {
        item(key = "s$index") {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .then(if (ex.runId != null) Modifier.clickable { openRun(ex.runId) } else Modifier)
                    .testTag("steps-$index"),
            ) {
                ex.steps.takeLast(if (ex.live) 3 else 1).forEach { step ->
                    Text(
                        (if (step.state == StepState.Run) "\u2022 " else "\u2713 ") + step.text,
                        style = HanaType.sub, color = HanaTheme.colors.ink3, maxLines = 1,
                    )
                }
            }
        }
    }
    if (ex.live && ex.status == ExchangeStatus.Waiting) {
        item(key = "c$index") { StatusCard(ex, takeoverStage, vm) }
    }
    item(key = "a$index") {
        Answer(index, ex, operating, openRun, loadSource, openSource)
    }
    if (ex.files.isNotEmpty()) {
        item(key = "f$index") { SharedFiles(ex.files) }
    }
    if (kept != null && kept.conversationId == conversationId && kept.runId == ex.runId && ex.runId != null) {
        item(key = "k$index") {
            StatusPill(ChatCopy.KEPT_PAGE, PillTone.Neutral, Modifier.padding(vertical = 4.dp))
        }
    }
    learningNotes(index, ex, vm)
}

/** Hana's side of an exchange: the answer or where the run stands, then links to its steps and source. */
@Composable
private fun Answer(
    index: Int,
    ex: Exchange,
    operating: Boolean,
    openRun: (String) -> Unit,
    loadSource: suspend (String) -> EvidenceSource?,
    openSource: (String, String) -> Unit,
) {
    val c = HanaTheme.colors
    val text = ex.draft?.let { MarkdownModel.toPlainText(it) }?.ifBlank { null } ?: when (ex.status) {
        ExchangeStatus.Working, ExchangeStatus.Waiting -> ex.line.ifBlank { ChatCardCopy.WORKING }
        ExchangeStatus.Done -> tr(R.string.task_done)
        ExchangeStatus.Failed -> tr(R.string.task_not_done)
        ExchangeStatus.Stopped -> tr(R.string.task_stopped)
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        if (operating) StatusPill(ChatCardCopy.OPERATING, PillTone.Accent, Modifier.padding(bottom = 4.dp))
        MessageArea(
            metaKey = "a$index",
            who = QuoteMessage.From.Hana,
            body = text,
            actionsTag = "selectable-answer",
            actions = {
                val context = LocalContext.current
                Link(MessageMenuCopy.COPY) { copyMessage(context, text) }
            },
        ) {
            Text(
                text,
                style = HanaType.body,
                color = if (ex.live) c.ink2 else c.ink,
                modifier = Modifier.testTag("answer-$index"),
            )
        }
        val runId = ex.runId
        if (runId != null && !ex.live) {
            val source by produceState<EvidenceSource?>(null, runId) { value = runCatching { loadSource(runId) }.getOrNull() }
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Link(ChatCardCopy.STEPS, Modifier.testTag("open-run-$index")) { openRun(runId) }
                source?.let { s ->
                    Link(s.place ?: ChatCardCopy.SOURCE, Modifier.testTag("open-source-$index")) { openSource(runId, text) }
                }
            }
        }
    }
}

/**
 * The card of a run waiting for the user: a question's options or a confirmation's approve and decline; else
 * resume, take over, skip; hand back once the user has the phone; stop on each.
 */
@Composable
private fun StatusCard(ex: Exchange, stage: Takeover.Stage, vm: ChatViewModel) {
    HanaCard(Modifier.padding(vertical = 6.dp).testTag("status-card"), color = HanaTheme.colors.warnSoft) {
        Text(
            if (stage == Takeover.Stage.HandedOver) ChatCardCopy.YOU_HAVE_IT else ChatCardCopy.NEEDS_YOU,
            style = HanaType.bodyStrong, color = HanaTheme.colors.ink,
        )
        ex.draft?.let { Text(it, style = HanaType.sub, color = HanaTheme.colors.ink2, modifier = Modifier.padding(top = 2.dp)) }
        @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
        FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val waiting = ex.waitingOn
            if (waiting is TaskState.WaitingInput) {
                waiting.options.orEmpty().forEachIndexed { i, o -> CardButton(o, "status-option-$i", ButtonKind.Tonal) { vm.answer(o) } }
                CardButton(ChatCardCopy.STOP, "status-stop", ButtonKind.Tonal, StatusCardCancelInput(vm))
            } else if (waiting is TaskState.WaitingConfirmation) {
                val r = waiting.request
                val key = r.hashCode()
                val title = ConfirmationCopy.actionLabel(r.action).replaceFirstChar { it.uppercase() }
                val what = listOfNotNull(r.target, r.content, r.amount).filter { it.isNotBlank() }.joinToString(" · ")
                // A payment, transfer, account deletion or security change also takes the phone's biometric check.
                val risk = T3RiskClassifier.classify(r.action, title, what)
                if (risk != null) BiometricSlideToAuthorize({ vm.approve(key) }, { vm.decline(key) }, title, what, risk)
                else SlideToAuthorize({ vm.approve(key) }, { vm.decline(key) }, title, what)
                CardButton(ChatCardCopy.STOP, "status-stop", ButtonKind.Tonal, StatusCardCancelConfirmation(vm))
            } else if (stage == Takeover.Stage.HandedOver) {
                CardButton(ChatCardCopy.HAND_BACK, "status-hand-back", ButtonKind.Primary, StatusCardHandBack(vm))
                CardButton(ChatCardCopy.FINISHED_MYSELF, "status-finished", ButtonKind.Tonal, StatusCardFinishedMyself(vm))
                CardButton(ChatCardCopy.STOP, "status-stop", ButtonKind.Tonal, StatusCardCancelHandedOver(vm))
            } else {
                CardButton(ChatCardCopy.RESUME, "status-resume", ButtonKind.Primary, StatusCardResume(vm))
                CardButton(ChatCardCopy.TAKE_OVER, "status-take-over", ButtonKind.Tonal, StatusCardTakeOver(vm))
                CardButton(ChatCardCopy.SKIP, "status-skip", ButtonKind.Tonal, StatusCardSkip(vm))
                CardButton(ChatCardCopy.STOP, "status-stop", ButtonKind.Tonal, StatusCardCancelNeedsYou(vm))
            }
        }
    }
}

@Composable
private fun CardButton(text: String, tag: String, kind: ButtonKind, onClick: () -> Unit) {
    HanaButton(text = text, onClick = onClick, kind = kind, size = ButtonSize.Small, modifier = Modifier.testTag(tag))
}

/** The files the agent shared; a tap opens one in the app that views it. */
@Composable
private fun SharedFiles(files: List<SharedFile>) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("shared-files")) {
        Text(ChatCardCopy.SHARED_FILES, style = HanaType.caption, color = HanaTheme.colors.ink3)
        files.forEach { f ->
            Text(
                f.name,
                style = HanaType.body,
                color = HanaTheme.colors.accent,
                modifier = Modifier.fillMaxWidth()
                    .background(HanaTheme.colors.card, HanaShapes.card)
                    .clickable { openShared(context, f) }
                    .padding(12.dp)
                    .testTag("shared-file-${f.name}"),
            )
        }
    }
}

/** A file the user sent with a message; a tap opens it from the conversation's workspace. */
@Composable
private fun SentFile(conversationId: String, item: AttachmentMessage.Item) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Text(
        item.name,
        style = HanaType.label,
        color = HanaTheme.colors.accent,
        modifier = Modifier.padding(top = 4.dp).background(HanaTheme.colors.card, HanaShapes.pill)
            .clickable { scope.launch { openSentAttachment(context, conversationId, item) } }
            .padding(horizontal = 10.dp, vertical = 4.dp).testTag("sent-file-${item.name}"),
    )
}

/** Opens a shared file through the uri it was saved under. */
internal fun openShared(context: Context, file: SharedFile) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(file.uri))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
        .onFailure { Toast.makeText(context, ChatCardCopy.OPEN_FAILED, Toast.LENGTH_SHORT).show() }
}
