/*
 * Lays out the chat screen inside a Box: the message list, a fixed header at the top, the composer
 * at the bottom, the floating agent picture-in-picture, the long-press message menu and the
 * model-shape dialog. Children are drawn in order, so each later one sits above the earlier ones.
 * The header and composer report their measured heights into topHeight and composerHeight, and the
 * list and the floating window read those same states back. Most actions write to the caller's
 * mutable states or call ChatViewModel methods, so the visible state lives with the caller.
 */
package com.dradedex.agent.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.cap.web.KeptPage
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.ui.components.GlassBackdrop
import com.dradedex.agent.ui.components.GrokBotFixedHeader
import com.dradedex.agent.ui.components.GrokBotShapeDialog
import com.dradedex.agent.voice.HoldToTalk
import com.dradedex.agent.voice.VoiceSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the state and callbacks the caller passes in. Plain values such as last, kept and menuOpen
 * are fixed when the instance is built, so a fresh instance is needed for them to change. The
 * MutableState fields are shared with the caller and are written by the children below.
 */
internal class ChatScreenBoxContent(
    val menuHost: MessageMenuHost,
    val last: Exchange?,
    val vm: ChatViewModel,
    val kept: KeptPage?,
    val menuOpen: Boolean,
    val lift: Animatable<Float, AnimationVector1D>,
    val topHeight: MutableIntState,
    val composerHeight: MutableIntState,
    val input: MutableState<String>,
    val check: Prerequisites.Check,
    val backdrop: GlassBackdrop?,
    val reduceMotion: Boolean,
    val voice: VoiceSource,
    val openSpeechModel: () -> Unit,
    val context: Context,
    val frame: Bitmap?,
    val webContent: Boolean,
    val listState: LazyListState,
    val phoneSetupNeeded: Boolean,
    val scope: CoroutineScope,
    val density: Density,
    val ui: State<ChatUi>,
    val openRun: (String) -> Unit,
    val loadSource: suspend (String) -> EvidenceSource?,
    val openSource: (String, String) -> Unit,
    val openPhoneSetup: () -> Unit,
    val openSettings: () -> Unit,
    val voiceHolding: MutableState<Boolean>,
    val onOpenDrawer: () -> Unit,
    val others: State<List<String>>,
    val isRecentlyDone: MutableState<Boolean>,
    val showTopShapeDialog: MutableState<Boolean>,
    val editRequest: MutableIntState,
    val menu: MutableState<MessageTarget?>,
    val selecting: MutableState<String?>,
) {
    /**
     * Declared on BoxScope so each child can use align to pin itself to the top or bottom of the
     * enclosing Box.
     */
    @Composable
    fun BoxScope.Content() {
        // Only ChatScreenMain and its descendants sit inside this provider. The header, composer,
        // floating window and MessageMenu below are outside its braces, so they do not see
        // menuHost through LocalMessageMenu.
        CompositionLocalProvider(LocalMessageMenu provides menuHost) {
        // The list takes the same topHeight and composerHeight states that the header and composer
        // write below. Until the first measurement, it sees whatever values the caller started
        // those states with.
        ChatScreenMain(
            menuOpen = menuOpen,
            lift = lift,
            reduceMotion = reduceMotion,
            backdrop = backdrop,
            listState = listState,
            density = density,
            ui = ui,
            input = input,
            vm = vm,
            openRun = openRun,
            loadSource = loadSource,
            openSource = openSource,
            kept = kept,
            phoneSetupNeeded = phoneSetupNeeded,
            openPhoneSetup = openPhoneSetup,
            openSettings = openSettings,
            voiceHolding = voiceHolding,
            topHeight = topHeight,
            composerHeight = composerHeight,
        )
    }


    // 顶栏副标:当前交流的状态,没有时退回保留网页提示
    val subtitle = ChatCopy.subtitle(last, last?.let { vm.livePlace(it) })
        ?: if (kept != null) ChatCopy.KEPT_PAGE to ChatCopy.Tone.Ok else null
    // 思考预览:进行中时取草稿(去掉 think 标签)的首个非空行,否则取当前行或最后一步,截 18 字进头部副标
    val liveEcho = if (last?.live == true) (last.draft?.trim()
        ?.replace(Regex("<think>[\\s\\S]*?</think>"), "")?.replace("<think>", "")?.trim()
        ?.lineSequence()?.firstOrNull { it.isNotBlank() }?.take(18).takeUnless { it.isNullOrBlank() }?.let { "\u26a1 $it" }
        ?: last.line.takeIf { it.isNotBlank() }?.take(18)?.let { "\u26a1 $it" }
        ?: last.steps.lastOrNull()?.text?.take(18)?.let { "\u26a1 $it" }) else null
    // 去抖:滚动位置(首条间隔)只标"滚离归位",不随每次拖动重组
    val scrolled by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 30 } }
    // 顶栏:实际高度由 onSizeChanged 实测
    Box(Modifier.align(Alignment.TopCenter).behindMenu(menuOpen) { lift.value }.onSizeChanged { topHeight.intValue = it.height }) {
        // The live echo takes priority over the status subtitle. For example, a live draft
        // "<think>plan</think>\n\nOpening app" becomes "⚡ Opening app". An unclosed "<think>" has
        // only the tag removed, so its text can still show. If the draft has no usable line, the
        // current line or the last step is used instead, each cut to 18 characters.
        GrokBotFixedHeader(
            onOpenDrawer = onOpenDrawer,
            others = others.value.isNotEmpty(),
            onNew = vm::newConversation,
            canNew = vm.canSwitch(),
            phoneControlled = ui.value.operatingPhone,
            busy = vm.busy(),
            listening = voiceHolding.value,
            attention = ui.value.blocked != null,
            recentlyDone = isRecentlyDone.value,
            subtitle = liveEcho ?: subtitle?.first,
            scrolled = scrolled,
            onModel = { showTopShapeDialog.value = true },
        )
    }
    // 底部输入条:实际高度由 onSizeChanged 实测
    Composer(
        modifier = Modifier.align(Alignment.BottomCenter).behindMenu(menuOpen) { lift.value }
            .onSizeChanged { composerHeight.intValue = it.height },
        user = input.value,
        onUser = { input.value = it },
        composing = ui.value.composer,
        hasConversation = ui.value.exchanges.isNotEmpty(),
        onSend = { if (vm.send(input.value, check)) input.value = "" },
        onStop = vm::stopTurn,
        attachExtra = if (ui.value.attachEnabled && ui.value.composer == ComposerMode.Idle) {
            { ChatScreenAttachments(vm, ui) }
        } else null,
        attachments = ui.value.attachments,
        attachmentsLoading = ui.value.importing,
        rejectedAttachments = ui.value.rejectedAttachments,
        attachLimitCards = ui.value.overLimit,
        onRemoveAttachment = vm::removeAttachment,
        onAcknowledgeRejectedAttachments = vm::acknowledgeRejectedAttachments,
        quote = ui.value.quote,
        onClearQuote = vm::clearQuote,
        frosted = backdrop,
        reduceMotion = reduceMotion,
        voiceSource = voice,
        onVoiceResult = { input.value = HoldToTalk.join(input.value, it) },
        onOpenSpeechSettings = openSpeechModel,
        lockedHint = last?.goal?.let { ChatCopy.plainTitle(it) },
        // 开始按住说话时打断语音提醒
        onListeningChange = { voiceHolding.value = it; if (it) (context as? MainActivity)?.stopVoiceAlert() },
        editRequest = editRequest.intValue,
    )
    // 语音音量,拿不到时为 0
    val audioAmp = (context.applicationContext as? HanaApp)?.voiceAmplitude?.collectAsState()
        ?: remember { mutableStateOf(0f) }
    // 悬浮代理 PiP
    val pipInput = (context.applicationContext as? HanaApp)?.taskState?.pipInput?.collectAsState()?.value
    // Read once under a keyless remember, so a later change to the flag is not picked up while
    // this call stays in composition.
    val touchWritable = remember { FeatureFlags.get(context).pipTouchEnabled() }
    // Receives the measured header and composer heights as floats. For example, with 10 list
    // items, a files notice and a blocked request card, the bottom index is 10 - 1 - 2 = 7. If the
    // result is negative, no scroll is launched.
    AgentPip(
        frame = ui.value.pip,
        face = frame,
        present = webContent,
        reduceMotion = reduceMotion,
        topHeightPx = topHeight.intValue.toFloat(),
        composerHeightPx = composerHeight.intValue.toFloat(),
        onPreview = vm::attendPip,
        onExpand = ExpandPipAction(vm),
        onCollapse = vm::collapsePip,
        onOpen = {
            vm.attendPip()
            // 滚到最后一条消息:其后可能还有文件提示、手机设置项与需求卡
            val bottom = listState.layoutInfo.totalItemsCount - 1 -
                ((if (last?.files?.isNotEmpty() == true) 1 else 0) +
                    (if (phoneSetupNeeded) 1 else 0) +
                    (if (ui.value.blocked != null) 1 else 0))
            if (bottom >= 0) scope.launch { listState.scrollTo(reduceMotion, bottom) }
        },
        onClose = { vm.closePip(); Toast.makeText(context, R.string.pip_closed_hint, Toast.LENGTH_SHORT).show() },
        onRestore = vm::restorePip,
        pipInput = pipInput, touchWritable = touchWritable,
        audioAmp = audioAmp.value,
    )
    // 消息长按菜单:回复/选择/复制 + 编辑/撤回转向
    menu.value?.let { open ->
        val unsent = withdrawableSteer(ui.value.exchanges, open.key)
        // Every menu action goes through closeMenu with the same scope, lift and menu state;
        // dismiss passes no extra action. Editing is offered only when the composer is empty, with
        // no quote, no attachments and no import running, so the withdrawn text cannot overwrite a
        // draft. A successful edit fills the input and increments editRequest, giving the Composer
        // a new value to react to. Withdrawing needs only an unsent steer to be found.
        MessageMenu(
            target = open,
            lift = { lift.value },
            onReply = { closeMenu(scope, reduceMotion, lift, menu) { vm.quote(open.from, open.text) } },
            onSelect = { closeMenu(scope, reduceMotion, lift, menu) { selecting.value = open.key; Toast.makeText(context, R.string.chat_select_hint, Toast.LENGTH_SHORT).show() } },
            onCopy = { closeMenu(scope, reduceMotion, lift, menu) { copyMessage(context, open.text) } },
            onDismiss = { closeMenu(scope, reduceMotion, lift, menu) },
            onEditSteer = if (unsent != null && input.value.isBlank() && ui.value.quote == null && ui.value.attachments.isEmpty()
                && !ui.value.importing && editableSteer(unsent.text)) {
                { closeMenu(scope, reduceMotion, lift, menu) { vm.editSteer(unsent.id)?.let { input.value = it; editRequest.intValue += 1 } } }
            } else null,
            onWithdrawSteer = unsent?.let { target ->
                { closeMenu(scope, reduceMotion, lift, menu) { vm.withdrawSteer(target.id) } }
            },
        )
    }
    // Opened by the header's model button through showTopShapeDialog and closed by resetting that
    // flag on dismiss.
    if (showTopShapeDialog.value) {
        GrokBotShapeDialog(onDismiss = { showTopShapeDialog.value = false })
    }
    }
}
