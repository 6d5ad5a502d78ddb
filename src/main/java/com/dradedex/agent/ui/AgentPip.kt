package com.dradedex.agent.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dradedex.agent.cap.phone.display.PipInput
import com.dradedex.agent.ui.components.GrokBotTheme
import com.dradedex.agent.ui.components.mascot.EmotionBallMascot
import com.dradedex.agent.ui.components.mascot.shapeKeyFor
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** What the agent's picture-in-picture stands for: a run at work, or one that needs the user. */
enum class PipMode { Running, NeedsYou }

/** Where the picture-in-picture window may sit, and the corner it settles in after a drag. */
object PipPhysics {
    enum class Corner { TopStart, TopEnd, BottomStart, BottomEnd }

    /** The window's top-left may range over [minX]..[maxX] x [minY]..[maxY] px. */
    data class Bounds(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
        fun position(corner: Corner): Pair<Float, Float> = when (corner) {
            Corner.TopStart -> minX to minY
            Corner.TopEnd -> maxX to minY
            Corner.BottomStart -> minX to maxY
            Corner.BottomEnd -> maxX to maxY
        }
    }

    /** How far a fling carries the window: the velocity over this many seconds. */
    private const val COAST_S = 0.15f

    /** The corner nearest to where the window, released at [at] with velocity ([vx], [vy]) px/s, would coast. */
    fun corner(bounds: Bounds, at: Offset, vx: Float, vy: Float): Corner {
        val x = at.x + vx * COAST_S
        val y = at.y + vy * COAST_S
        val right = x > (bounds.minX + bounds.maxX) / 2
        val bottom = y > (bounds.minY + bounds.maxY) / 2
        return when {
            bottom && right -> Corner.BottomEnd
            bottom -> Corner.BottomStart
            right -> Corner.TopEnd
            else -> Corner.TopStart
        }
    }
}

object AgentPip {
    /**
     * A dragged window is let go: it settles in the corner its fling points to (at once with
     * motion off), and stops being free once there.
     */
    fun pipWindowRelease(
        free: MutableState<Offset?>,
        bounds: State<PipPhysics.Bounds>,
        scope: CoroutineScope,
        settle: MutableState<Job?>,
        corner: MutableState<PipPhysics.Corner>,
        motionOff: State<Boolean>,
        vx: Float,
        vy: Float,
    ) {
        val from = free.value ?: return
        val target = PipPhysics.corner(bounds.value, from, vx, vy)
        corner.value = target
        settle.value?.cancel()
        if (motionOff.value) {
            free.value = null
            return
        }
        val (tx, ty) = bounds.value.position(target)
        settle.value = scope.launch {
            val anim = Animatable(from, Offset.VectorConverter)
            anim.animateTo(Offset(tx, ty), spring(dampingRatio = 0.8f, stiffness = 400f), Offset(vx, vy)) { free.value = value }
            free.value = null
        }
    }
}

/** The agent's screen floating over the chat while a run works on it. */
@Composable
fun AgentPip(
    frame: PipUi,
    face: Bitmap?,
    present: Boolean,
    reduceMotion: Boolean,
    topHeightPx: Float,
    composerHeightPx: Float,
    onPreview: () -> Unit,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onRestore: () -> Unit,
    pipInput: PipInput?,
    touchWritable: Boolean,
    audioAmp: Float,
) {
    if (!frame.visible || (face == null && !present)) return
    val coordinator = remember { PipTeleportCoordinator() }
    Box(Modifier.fillMaxSize().padding(top = with(LocalDensity.current) { topHeightPx.toDp() })) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            AgentPipContent(
                frame, face, present, reduceMotion, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat(),
                { onExpand(); onOpen() }, onCollapse, onPreview, onClose, { coordinator.onUserTouchInjected() }, pipInput,
                coordinator.isEffectiveTouchEnabled(touchWritable), "", coordinator, audioAmp,
                if (frame.mode == PipMode.NeedsYou) "03" else "30",
                composerHeightPx, onRestore,
            )
        }
    }
}

/** The scrim while expanded, the window itself, or the small closed badge. */
@Composable
internal fun AgentPipContent(
    ui: PipUi,
    bitmap: Bitmap?,
    webContent: Boolean,
    reduceMotion: Boolean,
    maxWidth: Float,
    maxHeight: Float,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onAttention: () -> Unit,
    onClose: () -> Unit,
    onUserTouch: () -> Unit,
    pipInput: PipInput?,
    effectiveTouchEnabled: Boolean,
    mascotEmotionId: String,
    coordinator: PipTeleportCoordinator,
    audioAmplitude: Float,
    fallbackEmotionId: String,
    bottomInset: Float = 0f,
    onReopen: () -> Unit = onExpand,
) {
    val teleport = coordinator.state.collectAsState()
    val emotion = mascotEmotionId.ifEmpty { fallbackEmotionId }
    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(ui.expanded && !ui.closed, enter = fadeIn(), exit = fadeOut()) {
            AgentPipCollapseArea(onCollapse)(this)
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val box = this
            AnimatedVisibility(!ui.closed, enter = fadeIn(), exit = fadeOut()) {
                AgentPipWindowContent(
                    ui, bitmap, webContent, reduceMotion, box, 0f, bottomInset, onExpand, onCollapse, onAttention,
                    onClose, pipInput, effectiveTouchEnabled, coordinator, audioAmplitude, emotion, teleport,
                )(this)
            }
        }
        AnimatedVisibility(ui.closed, Modifier.align(Alignment.BottomEnd), enter = fadeIn(), exit = fadeOut()) {
            AgentPipAnimatedClosed(ui, reduceMotion, onReopen, onAttention, bottomInset)(this)
        }
    }
}

/**
 * The floating window over a [maxWidth] x [maxHeight] px area (less [topInset] and [bottomInset]):
 * dragged anywhere, it settles in a corner. Its screen passes touches through to the agent's
 * screen while [effectiveTouchEnabled]; otherwise a tap expands it.
 */
@Composable
internal fun PipWindow(
    ui: PipUi,
    bitmap: Bitmap?,
    webContent: Boolean,
    reduceMotion: Boolean,
    maxWidth: Float,
    maxHeight: Float,
    topInset: Float,
    bottomInset: Float,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onAttention: () -> Unit,
    onClose: () -> Unit,
    pipInput: PipInput?,
    effectiveTouchEnabled: Boolean,
    state: TeleportTakeoverState,
    onUserTouch: () -> Unit,
    audioAmplitude: Float,
    mascotEmotionId: String,
) {
    val colors = HanaTheme.colors
    val density = LocalDensity.current
    val widthPx = with(density) { (if (ui.expanded) 280.dp else 132.dp).toPx() }.coerceAtMost(maxWidth)
    val ratio = bitmap?.let { it.height.toFloat() / it.width.coerceAtLeast(1) } ?: (16f / 9f)
    val controlsPx = with(density) { 28.dp.toPx() }
    val heightPx = (widthPx * ratio).coerceAtMost(maxHeight - topInset - bottomInset - controlsPx)
    val margin = with(density) { 12.dp.toPx() }
    val bounds = rememberUpdatedState(
        PipPhysics.Bounds(margin, topInset + margin, maxWidth - widthPx - margin, maxHeight - bottomInset - heightPx - controlsPx - margin),
    )
    val free = remember { mutableStateOf<Offset?>(null) }
    val corner = remember { mutableStateOf(PipPhysics.Corner.TopEnd) }
    val settle = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val touchPass = rememberUpdatedState(effectiveTouchEnabled && pipInput != null)
    val motionOff = rememberUpdatedState(reduceMotion)
    val at = free.value ?: bounds.value.position(corner.value).let { (x, y) -> Offset(x, y) }
    val drag = remember {
        PipDragGesture(with(density) { 16.dp.toPx() }, VelocityTracker(), touchPass, free, bounds, corner, settle, scope, motionOff)
    }
    Column(
        Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }
            .size(with(density) { widthPx.toDp() }, with(density) { heightPx.toDp() } + 28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (ui.mode == PipMode.NeedsYou || state.active) colors.warnSoft else colors.card)
            .pointerInput(drag) { awaitPointerEventScope { with(drag) { while (true) invoke() } } }
            .testTag("agent-pip"),
    ) {
        Box(Modifier.weight(1f)) {
            if (bitmap != null) {
                val touch = if (touchPass.value && pipInput != null) {
                    Modifier.pointerInput(pipInput) { awaitPointerEventScope { while (true) handlePipTouch(onUserTouch, scope, pipInput) } }
                } else {
                    Modifier.clickable { onAttention(); onExpand() }
                }
                Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize().then(touch).testTag("pip-screen"), contentScale = ContentScale.FillBounds)
            } else if (webContent) {
                Text(state.message, Modifier.padding(8.dp).clickable(onClick = onExpand), color = colors.ink2, style = HanaType.hint)
            }
        }
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            EmotionBallMascot(
                22.dp, mascotEmotionId, working = ui.mode == PipMode.Running, audioAmp = audioAmplitude, alert = ui.mode == PipMode.NeedsYou,
                shapeKey = shapeKeyFor(GrokBotTheme.currentShape.collectAsState().value),
            )
            Box(Modifier.weight(1f))
            Icon(
                if (ui.expanded) HanaIcons.chevron else HanaIcons.plus, null,
                Modifier.size(24.dp).clickable { if (ui.expanded) onCollapse() else onExpand() }.padding(4.dp).testTag("pip-expand"),
                tint = colors.ink2,
            )
            Icon(HanaIcons.close, null, Modifier.size(24.dp).clickable(onClick = onClose).padding(4.dp).testTag("pip-close"), tint = colors.ink2)
        }
    }
}

/** The closed window's badge: tapping it reopens the window; it pulses while the run needs the user. */
@Composable
internal fun ClosedPip(needsYou: Boolean, reduceMotion: Boolean, modifier: Modifier, onReopen: () -> Unit, onAttention: () -> Unit) {
    val colors = HanaTheme.colors
    Box(
        modifier.size(36.dp).scale(if (needsYou && !reduceMotion) 1.1f else 1f)
            .background(if (needsYou) colors.warnSolid else colors.accent, CircleShape)
            .clickable { onAttention(); onReopen() }
            .testTag("pip-closed"),
    )
}
