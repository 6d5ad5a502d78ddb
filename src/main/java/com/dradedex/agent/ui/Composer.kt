package com.dradedex.agent.ui

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dradedex.agent.R
import com.dradedex.agent.cap.sandbox.ImportResult
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.GlassBackdrop
import com.dradedex.agent.ui.components.GlassBar
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaDialog
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import com.dradedex.agent.voice.HoldToTalk
import com.dradedex.agent.voice.SpeechEngineSpec
import com.dradedex.agent.voice.VoiceSource

/** What the voice button shows over the chat: why speech can't be used now. */
sealed class VoiceSheet {
    data class Unavailable(val why: SpeechEngineSpec.Why) : VoiceSheet()
}

/** Wording of the composer. */
object ComposerCopy {
    const val HINT = "Ask Hana to do something"
    const val REPLY_HINT = "Reply to Hana"
    const val ATTACH = "Attach"
    const val VOICE = "Hold to talk"
    const val ADDING = "Adding files…"
    const val LIMIT = "Up to ${ChatViewModel.MAX_ATTACHMENTS} files per message"
    const val NOT_ADDED = "Not added: "
    const val SPEECH_SETTINGS = "Speech settings"
    fun steerHint(goal: String): String = "Add to “$goal”"
}

/**
 * The chat's input bar: the text, send (or stop while the turn runs and nothing is typed), the
 * staged attachments with the attach panel ([attachExtra], null when attaching is off), the quote
 * being replied to, and hold-to-talk through [voiceSource].
 */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("LongParameterList", "LongMethod")
@Composable
fun Composer(
    modifier: Modifier = Modifier,
    user: String,
    onUser: (String) -> Unit,
    composing: ComposerMode,
    hasConversation: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit,
    attachExtra: (@Composable () -> Unit)?,
    attachments: List<PendingAttachment>,
    attachmentsLoading: Boolean,
    rejectedAttachments: List<ImportResult.Rejected>,
    attachLimitCards: Boolean,
    onRemoveAttachment: (String) -> Unit,
    onAcknowledgeRejectedAttachments: () -> Unit,
    quote: ChatQuote?,
    onClearQuote: () -> Unit,
    frosted: GlassBackdrop?,
    reduceMotion: Boolean,
    voiceSource: VoiceSource,
    onVoiceResult: (String) -> Unit,
    onOpenSpeechSettings: () -> Unit,
    lockedHint: String?,
    onListeningChange: (Boolean) -> Unit,
    editRequest: Int,
) {
    val c = HanaTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val running = composing == ComposerMode.Running
    var attachOpen by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val voice = remember(voiceSource) { VoiceHold(voiceSource, scope) }
    val micAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    voice.ensureMic = {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) micAsk.launch(Manifest.permission.RECORD_AUDIO)
        granted
    }
    LaunchedEffect(voice.holding) { onListeningChange(voice.holding) }
    LaunchedEffect(voice) {
        voice.state.collect { s ->
            if (s is HoldToTalk.State.Done && s.text.isNotBlank()) onVoiceResult(s.text)
            if (s is HoldToTalk.State.Problem) voice.toast = s.why?.let(VoiceCopy::failure) ?: VoiceCopy.NO_MATCH
        }
    }
    LaunchedEffect(voice.toast) { voice.toast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    // An edited steer was put back into the text: the field takes the focus to go on typing.
    LaunchedEffect(editRequest) { if (editRequest > 0) runCatching { focus.requestFocus() } }
    if (attachExtra == null) attachOpen = false

    Column(modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
        if (attachOpen && attachExtra != null) {
            Box(Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("attach-panel")) { attachExtra() }
        }
        quote?.let { q ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp).background(c.fill, HanaShapes.card)
                    .padding(horizontal = 12.dp, vertical = 6.dp).testTag("composer-quote"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${q.from.label}: ${q.text}", style = HanaType.sub, color = c.ink2, maxLines = 2, modifier = Modifier.weight(1f))
                Link("\u2715", Modifier.testTag("clear-quote"), onClick = onClearQuote)
            }
        }
        if (rejectedAttachments.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(bottom = 6.dp).testTag("rejected-attachments"), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    ComposerCopy.NOT_ADDED + rejectedAttachments.joinToString { "${it.name} (${it.reason})" },
                    style = HanaType.sub, color = c.warn, modifier = Modifier.weight(1f),
                )
                Link(stringResource(R.string.done), onClick = onAcknowledgeRejectedAttachments)
            }
        }
        if (attachLimitCards) Text(ComposerCopy.LIMIT, style = HanaType.sub, color = c.warn, modifier = Modifier.padding(bottom = 6.dp))
        if (attachments.isNotEmpty() || attachmentsLoading) {
            FlowRow(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                attachments.forEach { a ->
                    Row(
                        Modifier.background(c.card, HanaShapes.pill).padding(start = 10.dp, end = 2.dp)
                            .testTag("attachment-${a.name}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(a.name, style = HanaType.label, color = c.ink, maxLines = 1)
                        Link("\u2715") { onRemoveAttachment(a.uri.toString()) }
                    }
                }
                if (attachmentsLoading) Text(ComposerCopy.ADDING, style = HanaType.sub, color = c.ink3)
            }
        }
        GlassBar(Modifier.fillMaxWidth(), backdrop = frosted) {
            if (attachExtra != null) {
                IconButton(onClick = { attachOpen = !attachOpen }, modifier = Modifier.testTag("composer-attach")) {
                    Icon(HanaIcons.image, ComposerCopy.ATTACH, tint = c.ink2)
                }
            }
            Box(Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 12.dp)) {
                if (user.isEmpty()) {
                    Text(
                        when {
                            running && lockedHint != null -> ComposerCopy.steerHint(lockedHint)
                            hasConversation -> ComposerCopy.REPLY_HINT
                            else -> ComposerCopy.HINT
                        },
                        style = HanaType.body, color = c.ink3, maxLines = 1,
                    )
                }
                BasicTextField(
                    value = user,
                    onValueChange = onUser,
                    textStyle = HanaType.body.copy(color = c.ink),
                    cursorBrush = SolidColor(c.accent),
                    maxLines = 6,
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("composer-input"),
                )
            }
            if (user.isBlank() && attachments.isEmpty() && !running) {
                Box(
                    Modifier.size(44.dp).pointerInput(voice) {
                        detectTapGestures(onPress = {
                            voice.begin()
                            if (tryAwaitRelease()) voice.end() else voice.abort()
                        })
                    }.testTag("composer-voice"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (voice.holding) "\u25CF" else "\u25CB", color = if (voice.holding) c.accent else c.ink2)
                }
            }
            if (running && user.isBlank()) {
                HanaButton(text = stringResource(R.string.chat_stop), onClick = onStop, kind = ButtonKind.Tonal,
                    size = ButtonSize.Small, modifier = Modifier.testTag("composer-stop"))
            } else {
                HanaButton(text = stringResource(R.string.chat_send), onClick = onSend, size = ButtonSize.Small,
                    enabled = user.isNotBlank() || attachments.isNotEmpty(), modifier = Modifier.testTag("composer-send"))
            }
        }
    }
    (voice.sheet as? VoiceSheet.Unavailable)?.let { sheet ->
        HanaDialog(
            onDismiss = { voice.sheet = null },
            title = { Text(stringResource(R.string.voice_unavailable_title)) },
            body = { Text(VoiceCopy.unavailable(sheet.why)) },
            confirmButton = {
                HanaButton(text = ComposerCopy.SPEECH_SETTINGS, onClick = { voice.sheet = null; onOpenSpeechSettings() }, size = ButtonSize.Small)
            },
            dismissButton = { HanaButton(text = stringResource(R.string.cancel), onClick = { voice.sheet = null }, kind = ButtonKind.Text, size = ButtonSize.Small) },
        )
    }
}

/** The attach panel of the chat's composer, over the view model's staged files. */
@Composable
fun ChatScreenAttachments(vm: ChatViewModel, ui: androidx.compose.runtime.State<ChatUi>) {
    AttachPanelContent(vm, ui).invoke()
}
