package com.dradedex.agent.capsule

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradedex.agent.cap.phone.display.PipInput
import com.dradedex.agent.ui.TeleportTakeoverState
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.launch

/**
 * The capsule's surface: the small pill ([CameraWidget]) or, while a takeover teleports the agent's
 * screen here ([forcedState]), the expanded cockpit. Leaving a forced state reports through
 * [onStateChange].
 */
@Composable
fun CapsuleContent(
    s: CapsuleView.Shown,
    onTapCapsule: () -> Unit,
    onStop: () -> Unit,
    onHandBack: () -> Unit,
    modifier: Modifier = Modifier,
    side: DockSide,
    expandIcon: String,
    onFlip: (() -> Unit)?,
    orbAlpha: Float,
    onSendScreen: () -> Unit,
    flash: Int,
    listening: Boolean = false,
    onToggleTalk: (() -> Unit)?,
    talkIcon: String,
    forcedState: CapsuleState?,
    onPauseVoice: () -> Unit,
    voicePaused: Boolean,
    onTakeOver: () -> Unit,
    onCockpitTouch: (Any?) -> Unit = {},
    voiceSpeaking: Boolean,
    pipFrame: Bitmap?,
    onStateChange: (CapsuleState) -> Unit,
    pipInput: PipInput?,
    pipTapToTouch: Boolean,
    audioLevel: Float,
    teleport: TeleportTakeoverState,
    onRestoreTouch: () -> Unit,
) {
    var state by remember { mutableStateOf(CapsuleState.COLLAPSED) }
    // A forced state wins while it lasts; when it is lifted the surface falls back to the pill.
    LaunchedEffect(forcedState) {
        val next = forcedState ?: CapsuleState.COLLAPSED
        if (next != state) {
            state = next
            onStateChange(next)
        }
    }
    val back = { state = CapsuleState.COLLAPSED; onStateChange(CapsuleState.COLLAPSED) }
    Box(modifier.testTag("capsule")) {
        if (state == CapsuleState.EXPANDED) {
            ExpandedCockpit(
                s, onStop, onHandBack, onTakeOver, { back() }, voicePaused, pipFrame,
                Modifier, pipInput, pipTapToTouch, audioLevel, teleport,
                { onCockpitTouch(null); onRestoreTouch() },
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val pill: @Composable () -> Unit = {
                    CameraWidget(
                        s, listening || voiceSpeaking, onTapCapsule, expandIcon, Modifier, orbAlpha, flash,
                        voicePaused, state, onSendScreen, voiceSpeaking, onToggleTalk, audioLevel,
                    )
                }
                val extras: @Composable () -> Unit = {
                    CapsuleButtons(s, onStop, onHandBack, onPauseVoice, voicePaused, onTakeOver, onFlip, onToggleTalk, talkIcon)
                }
                if (side == DockSide.Left) { pill(); extras() } else { extras(); pill() }
            }
        }
    }
}

/** The pill: a coloured orb by the run's kind, its line, and the tap that opens the card. */
@Composable
fun CameraWidget(
    shown: CapsuleView.Shown,
    talking: Boolean,
    onTap: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    orbAlpha: Float,
    flash: Int,
    paused: Boolean,
    state: CapsuleState,
    onSendScreen: () -> Unit,
    speaking: Boolean,
    onToggleTalk: (() -> Unit)?,
    audioLevel: Float,
) {
    val colors = HanaTheme.colors
    val orb = when {
        paused || shown.kind == CapsuleKind.Held -> colors.warnSolid
        shown.kind.needsYou -> colors.warnSolid
        shown.kind == CapsuleKind.Failed -> colors.bad
        shown.kind == CapsuleKind.Done -> colors.ok
        else -> colors.accent
    }
    // Each flash (a screen was just taken) pulses the orb once.
    var pulse by remember { mutableStateOf(false) }
    LaunchedEffect(flash) {
        if (flash > 0) {
            pulse = true
            kotlinx.coroutines.delay(180)
            pulse = false
        }
    }
    Row(
        modifier
            .alpha(orbAlpha)
            .clip(RoundedCornerShape(28.dp))
            .background(colors.card)
            .clickable(onClickLabel = label, onClick = onTap)
            .semantics { contentDescription = CapsuleCopy.describe(shown) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val level = if (talking || speaking) 1f + audioLevel.coerceIn(0f, 1f) * 0.4f else 1f
        Box(
            Modifier.size(18.dp).scale(if (pulse) 1.3f else level).background(orb, CircleShape)
                .clickable(enabled = shown.kind == CapsuleKind.Idle, onClick = onSendScreen),
        )
        if (shown.pill || state == CapsuleState.EXPANDED) {
            Column(Modifier.widthIn(max = 180.dp)) {
                Text(shown.text, color = colors.ink, style = HanaType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                shown.detail?.let {
                    Text(it, color = colors.ink3, style = HanaType.hint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        if (shown.count > 1) Text("${shown.count}", color = colors.ink3, style = HanaType.hint)
        if (onToggleTalk != null && shown.kind == CapsuleKind.Idle) {
            Text(CapsuleCopy.TALK, Modifier.clickable(onClick = onToggleTalk), color = colors.accent, style = HanaType.hint)
        }
    }
}

/** The pill's side buttons: stop or hand back a run, pause, take over, talk and swap the side. */
@Composable
private fun CapsuleButtons(
    s: CapsuleView.Shown,
    onStop: () -> Unit,
    onHandBack: () -> Unit,
    onPause: () -> Unit,
    paused: Boolean,
    onTakeOver: () -> Unit,
    onFlip: (() -> Unit)?,
    onToggleTalk: (() -> Unit)?,
    talkIcon: String,
) {
    val colors = HanaTheme.colors
    @Composable
    fun Chip(text: String, onClick: () -> Unit) = Text(
        text,
        Modifier.padding(horizontal = 2.dp).clip(RoundedCornerShape(12.dp)).background(colors.fill)
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        color = colors.ink2,
        style = HanaType.hint,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        when (s.kind) {
            CapsuleKind.HandedOver -> Chip(CardCopy.BACK_TO_HANA, onHandBack)
            CapsuleKind.Running, CapsuleKind.Held -> {
                Chip(CapsuleCopy.STOP, onStop)
                Chip(if (paused) CardCopy.RESUME else com.dradedex.agent.i18n.tr(com.dradedex.agent.R.string.capsule_hold), onPause)
            }
            CapsuleKind.NeedTakeover -> Chip(CardCopy.TAKE_OVER, onTakeOver)
            else -> {}
        }
        if (onToggleTalk != null && s.kind != CapsuleKind.Idle) Chip(talkIcon, onToggleTalk)
        if (onFlip != null) Chip(CapsuleCopy.SWAP_SIDE, onFlip)
    }
}

/**
 * The expanded cockpit: the agent's live screen while a takeover teleports it here. With
 * [pipTapToTouch] the user's touches go through to the agent's screen ([handleTouch]).
 */
@Composable
fun ExpandedCockpit(
    shown: CapsuleView.Shown,
    onStop: () -> Unit,
    onHandBack: () -> Unit,
    onTakeOver: () -> Unit,
    onStateChange: (CapsuleState) -> Unit,
    paused: Boolean,
    pipFrame: Bitmap?,
    modifier: Modifier = Modifier,
    pipInput: PipInput?,
    pipTapToTouch: Boolean,
    audioLevel: Float,
    teleport: TeleportTakeoverState,
    onTouch: () -> Unit,
) {
    val colors = HanaTheme.colors
    val scope = rememberCoroutineScope()
    Column(
        modifier.clip(RoundedCornerShape(20.dp)).background(colors.card).padding(10.dp).testTag("capsule-cockpit"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(teleport.message.ifEmpty { shown.text }, color = colors.ink, style = HanaType.body, maxLines = 2)
        if (pipFrame != null) {
            val touch = if (pipTapToTouch && pipInput != null) {
                Modifier.pointerInput(pipInput) { awaitPointerEventScope { while (true) handleTouch(onTouch, scope, pipInput) } }
            } else {
                Modifier
            }
            Image(
                pipFrame.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.widthIn(max = 240.dp).aspectRatio(pipFrame.width.toFloat() / pipFrame.height.coerceAtLeast(1))
                    .clip(RoundedCornerShape(12.dp)).then(touch),
                contentScale = ContentScale.Fit,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            @Composable
            fun Action(text: String, onClick: () -> Unit) =
                Text(text, Modifier.clickable(onClick = onClick).padding(6.dp), color = colors.accent, style = HanaType.hint)
            Action(CardCopy.TAKE_OVER, onTakeOver)
            Action(if (shown.kind == CapsuleKind.HandedOver) CardCopy.BACK_TO_HANA else CardCopy.STOP) {
                if (shown.kind == CapsuleKind.HandedOver) onHandBack() else onStop()
            }
            Action(CardCopy.COLLAPSE) { scope.launch { onStateChange(CapsuleState.COLLAPSED) } }
        }
        if (paused) Text(CardCopy.RESUME, color = colors.warnSolid, style = HanaType.hint)
        if (audioLevel > 0f) Box(Modifier.size(6.dp).scale(1f + audioLevel).background(colors.accent, CircleShape))
    }
}
