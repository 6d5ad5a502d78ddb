package com.dradedex.agent.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** The bot mascot at [size], in the shape chosen in [GrokBotTheme]; [animated] lets it blink. */
@Composable
fun GrokBotAvatar(size: Dp, animated: Boolean, modifier: Modifier = Modifier) {
    grokBotAvatarContent(
        modifier = modifier, onClick = {}, isSelected = false, onDismiss = {}, isOpen = false,
        isPressed = false, isAnimated = animated, isVisible = true, isDark = HanaTheme.colors.isDark,
        isHighlighted = false, label = "", isEnabled = false, onLongClick = {},
        size = size.value.toInt(), borderWidth = 0, seed = 0,
    )
}

/**
 * The avatar with all its states: hidden unless [isVisible]; tappable and long-pressable when
 * [isEnabled]; a ring of [borderWidth] dp when [isSelected] or [isHighlighted]; shrunk a little
 * while [isPressed]; the shape dialog on top while [isOpen] (closing calls [onDismiss]). [seed]
 * shifts the blink so several avatars don't blink together. [size] is in dp.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun grokBotAvatarContent(
    modifier: Modifier,
    onClick: () -> Unit,
    isSelected: Boolean,
    onDismiss: () -> Unit,
    isOpen: Boolean,
    isPressed: Boolean,
    isAnimated: Boolean,
    isVisible: Boolean,
    isDark: Boolean,
    isHighlighted: Boolean,
    label: String,
    isEnabled: Boolean,
    onLongClick: () -> Unit,
    size: Int,
    borderWidth: Int,
    seed: Int,
) {
    if (!isVisible) return
    val c = HanaTheme.colors
    val shape by GrokBotTheme.currentShape.collectAsState()
    val blink = if (isAnimated && !HanaTheme.reduceMotion) {
        val t = rememberInfiniteTransition(label = "botBlink")
        t.animateFloat(
            initialValue = 1f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                keyframes {
                    durationMillis = 3600
                    1f at 3300
                    0.1f at 3420
                    1f at 3540
                },
                RepeatMode.Restart,
                StartOffset((seed * 997) % 3600),
            ),
            label = "eyeOpen",
        ).value
    } else 1f
    val ring = if ((isSelected || isHighlighted) && borderWidth > 0) {
        Modifier.border(borderWidth.dp, c.accent, CircleShape)
    } else Modifier
    val body = if (isDark) Color(0xFFE8E8EE) else Color(0xFF1B1B22)
    val eye = if (isDark) Color(0xFF1B1B22) else Color(0xFFFFFFFF)
    Box(
        modifier
            .size(size.dp)
            .then(ring)
            .graphicsLayer { val s = if (isPressed) 0.94f else 1f; scaleX = s; scaleY = s }
            .then(if (isEnabled) Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick) else Modifier)
            .semantics { if (label.isNotEmpty()) contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size((size * 0.86f).dp)) { drawBot(shape, body, eye, blink) }
    }
    if (isOpen) GrokBotShapeDialog(onDismiss = onDismiss)
}

private fun DrawScope.drawBot(shape: GrokBotShape, body: Color, eye: Color, open: Float) {
    val w = size.width
    val h = size.height
    when (shape) {
        GrokBotShape.Circle -> drawCircle(body)
        GrokBotShape.Square -> drawRoundRect(body, cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.18f))
        GrokBotShape.Triangle -> drawPath(Path().apply {
            moveTo(w / 2, 0f); lineTo(w, h); lineTo(0f, h); close()
        }, body)
        GrokBotShape.Diamond -> drawPath(Path().apply {
            moveTo(w / 2, 0f); lineTo(w, h / 2); lineTo(w / 2, h); lineTo(0f, h / 2); close()
        }, body)
    }
    // Eyes sit lower on the triangle, whose top is narrow.
    val eyeY = if (shape == GrokBotShape.Triangle) h * 0.62f else h * 0.45f
    val eyeW = w * 0.11f
    val eyeH = h * 0.2f * open.coerceAtLeast(0.1f)
    for (x in listOf(w * 0.36f, w * 0.64f)) {
        drawRoundRect(
            eye, topLeft = Offset(x - eyeW / 2, eyeY - eyeH / 2), size = Size(eyeW, eyeH),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(eyeW / 2),
        )
    }
}

/**
 * Picks the mascot's shape: one tile per [GrokBotShape], the chosen one outlined. A tap saves the
 * shape through [GrokBotTheme] at once; the done button closes the dialog.
 */
@Composable
fun GrokBotShapeDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val c = HanaTheme.colors
    val current by GrokBotTheme.currentShape.collectAsState()
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.background(c.surface, RoundedCornerShape(20.dp)).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            GrokBotAvatar(size = 72.dp, animated = true)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GrokBotShape.entries.forEach { shape ->
                    val picked = shape == current
                    Column(
                        Modifier
                            .testTag("bot-shape-${shape.name}")
                            .border(if (picked) 1.6.dp else 0.5.dp, if (picked) c.accent else c.hair, RoundedCornerShape(12.dp))
                            .clickable { GrokBotTheme.setShape(context, shape) }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(shape.iconText, style = HanaType.title)
                        Text(shape.title, style = HanaType.caption, color = if (picked) c.accent else c.ink2)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().testTag("bot-shape-done").clickable(onClick = onDismiss).padding(8.dp),
                horizontalArrangement = Arrangement.Center,
            ) { GrokBotShapeDialogTextContent(c) }
        }
    }
}
