/*
 * Renders a confirmation card for a high-risk action, with a warning header, a description, a
 * horizontal slide track and a reject link. The measured track width sets the thumb's travel
 * range. Drag deltas move an Animatable offset clamped to that range, and a warning haptic fires
 * when the offset crosses 85% of it. On release at or past 85% the thumb animates to the end, a
 * thump haptic plays, and onAuthorized runs; otherwise the thumb springs back to 0. A pulsing
 * stroke from an infinite transition is drawn around the card, and the hint text fades as progress
 * rises.
 */
package com.dradedex.agent.ui.safegate

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 高风险操作安全门禁卡片。
 * 需要将滑块向右滑动确认后才放行，也可点击拒绝。
 */
@Composable
fun SlideToAuthorize(
    onAuthorized: () -> Unit,
    onRejected: () -> Unit,
    title: String,
    riskDescription: String,
    modifier: Modifier = Modifier
) {
    // Captured once per composition so both haptic calls can use it from inside launched
    // coroutines.
    val context = LocalContext.current
    val c = HanaTheme.colors
    // Animatable's snapTo and animateTo are suspend functions, so every offset change is launched
    // in this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Shared by the clip and the border, while drawBehind repeats the same 20 dp radius as its own
    // literal.
    val shape = RoundedCornerShape(20.dp)
    
    // 动态呼吸发光动画（透明度往复变化）
    val transition = rememberInfiniteTransition(label = "SafeGateHalo")
    // Swings between 0.35 and 0.85 over 1400 ms each way. Scaled by 0.45 below, the halo alpha
    // ranges from about 0.16 to 0.38.
    val haloPulse by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "haloPulse"
    )

    // One amber tone drives the halo, border, icon backdrop, subtitle, hint text and thumb, each
    // at its own alpha.
    val warningColor = Color(0xFFF59E0B) // 安全警报色
    
    // drawBehind comes before clip in the chain, so the later clip does not cut the halo stroke.
    // Half of the 4 dp stroke falls outside the card bounds. haloPulse is read inside the draw
    // lambda.
    Column(
        modifier = modifier
            .testTag("safe-gate-card")
            .fillMaxWidth()
            .drawBehind {
                // 绘制安全门禁呼吸光圈
                drawRoundRect(
                    color = warningColor.copy(alpha = haloPulse * 0.45f),
                    size = size,
                    cornerRadius = CornerRadius(20.dp.toPx()),
                    style = Stroke(width = 4.dp.toPx())
                )
            }
            .clip(shape)
            .background(c.surface)
            .border(1.dp, warningColor.copy(alpha = 0.5f), shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // ── Header: 告警头部 ──
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Circular icon backdrop at 15% of the warning colour.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(warningColor.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "⚠️",
                    style = TextStyle(fontSize = 18.sp)
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // ifEmpty swaps in the default only for an empty string, so a whitespace-only
                // title is shown as given.
                Text(
                    text = title.ifEmpty { "安全授权确认" },
                    color = c.ink,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                )
                // Fixed subtitle, independent of the title parameter.
                Text(
                    text = "高危操作安全门禁",
                    color = warningColor,
                    style = TextStyle(fontSize = 11.5.sp)
                )
            }
        }
        
        // 描述文本
        Text(
            text = riskDescription.ifEmpty { "智能体即将执行关键敏感动作，请仔细核对后滑动确认放行。" },
            color = c.ink2,
            style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
        )

        // ── Slider: 向右滑动确认滑块轨道 ──
        val trackWidth = remember { mutableFloatStateOf(0f) }
        // Holds the thumb's x offset in pixels, from 0 to maxDragPx. Drags move it with snapTo and
        // release with animateTo. It is remembered, so the position survives recomposition.
        val dragOffset = remember { Animatable(0f) }
        val density = LocalDensity.current
        
        // The 48 dp thumb plus 4 dp padding on each side makes 56 dp, which matches the track
        // height. The offset is applied before that padding, so the visible thumb sits 4 dp
        // further right than dragOffset.
        val thumbSizePx = with(density) { (48.dp + 8.dp).toPx() }
        // Track width minus thumb width, floored at 0. Before onSizeChanged reports a width this
        // is 0, so dragging stays pinned at 0 and neither the haptic nor authorization can fire.
        // Example: a 300 px track with a 48 dp thumb and its 4 dp padding at density 2 (112 px)
        // gives 188 px of travel.
        val maxDragPx = (trackWidth.floatValue - thumbSizePx).coerceAtLeast(0f)
        
        // 当前拖动进度百分比
        val progress = if (maxDragPx > 0f) {
            (dragOffset.value / maxDragPx).coerceIn(0f, 1f)
        } else 0f

        // 滑块提示文字颜色（随着进度变淡）
        val sliderHint = "向右滑动确认放行 ❯❯❯"
        // Alpha is 1 − progress, held at no less than 0.2. At progress 0.5 it is 0.5; at 0.9 it
        // stays 0.2 rather than 0.1.
        val sliderTextColor = warningColor.copy(alpha = (1f - progress).coerceIn(0.2f, 1f))
        
        // 滑块拖拽状态
        val draggableState = rememberDraggableState { delta ->
            scope.launch {
                // Each delta is applied in its own launched coroutine, reading the offset current
                // at that moment and clamping to [0, maxDragPx].
                val newOffset = (dragOffset.value + delta).coerceIn(0f, maxDragPx)
                
                // 当跨越 85% 的成功判定点时，触发一次安全预警震动
                if (dragOffset.value < maxDragPx * 0.85f && newOffset >= maxDragPx * 0.85f && maxDragPx > 0f) {
                    // Fires only on the step that goes from below to at or above the threshold.
                    // With maxDragPx 188 the threshold is 159.8, so 150 + 15 = 165 triggers it.
                    // Dragging back below and forward again triggers it again.
                    SafeGateHaptics.triggerGateWarning(context)
                }
                // snapTo jumps without animation, so the thumb tracks the finger directly.
                dragOffset.snapTo(newOffset)
            }
        }

        // 滑块轨道
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(HanaShapes.pill)
                .background(c.fill)
                .border(1.dp, c.edge, HanaShapes.pill)
                .onSizeChanged { trackWidth.floatValue = it.width.toFloat() }
                .testTag("slide-track"),
            contentAlignment = Alignment.CenterStart
        ) {
            // The hint is declared first in the Box, so it is drawn beneath the thumb, centred
            // across the full track width.
            Text(
                text = sliderHint,
                modifier = Modifier.fillMaxWidth(),
                color = sliderTextColor,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
            )
            
            // 滑块拖拽手柄
            Box(
                modifier = Modifier
                    .offset { IntOffset(dragOffset.value.roundToInt(), 0) }
                    .padding(4.dp)
                    .size(48.dp)
                    .shadow(4.dp, CircleShape)
                    .clip(CircleShape)
                    .background(warningColor)
                    .draggable(
                        state = draggableState,
                        orientation = Orientation.Horizontal,
                        onDragStopped = {
                            if (maxDragPx > 0f && dragOffset.value >= maxDragPx * 0.85f) {
                                // 🎯 解锁成功！安全放行
                                scope.launch {
                                    // Release at 170 of 188 passes the 159.8 threshold, so the
                                    // thumb animates to 188 in 100 ms. Release at 150 instead
                                    // returns to 0 in 250 ms. animateTo suspends until it
                                    // finishes, so the haptic and callback follow the animation in
                                    // order.
                                    dragOffset.animateTo(maxDragPx, tween(100))
                                    SafeGateHaptics.triggerClickThump(context)
                                    // Nothing here resets the offset afterwards, so the thumb
                                    // stays at the end once authorized.
                                    onAuthorized()
                                }
                            } else {
                                // 恢复初始位置
                                scope.launch { dragOffset.animateTo(0f, tween(250)) }
                            }
                        }
                    )
                    .testTag("slide-thumb"),
                contentAlignment = Alignment.Center
            ) {
                // White arrow glyph centred on the thumb.
                Text(
                    text = "➔",
                    color = Color.White,
                    style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold)
                )
            }
        }
        
        // ── 底栏：拒绝按钮 ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // The clip precedes clickable, so the ripple is confined to the rounded rectangle.
            // Padding comes after clickable, so the touch area includes the padding.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onRejected() }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag("safe-gate-reject"),
                contentAlignment = Alignment.Center
            ) {
                // Muted ink keeps rejecting visually secondary to the slide.
                Text(
                    text = "拒绝执行",
                    color = c.ink3,
                    style = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                )
            }
        }
    }
}
