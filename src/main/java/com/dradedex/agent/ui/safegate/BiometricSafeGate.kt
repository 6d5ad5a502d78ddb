/*
 * Renders a warning card with a drag-to-confirm slider that asks a BiometricSafeGateController to
 * authorize once the thumb is released at or past 85% of its travel. If authorize returns a
 * Success, that result goes to onAuthorized; any other result shows its message and sends the
 * thumb back to the start. A local gatePhase copy of the controller's phase picks the track label
 * and thumb glyph, and decides whether dragging is enabled. That copy is refreshed from
 * controller.phase after authorize returns and after reject. The thumb position is held in an
 * Animatable, changed by snapTo while dragging and by animateTo on release, all launched in one
 * remembered coroutine scope.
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
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * T3 高危生物特征二次核验滑块 (BiometricSlideToAuthorize)。
 *
 * 用户将滑块拖过 0.85 的进度阈值后，交由 [BiometricSafeGateController] 进行生物特征核验；
 * 未达阈值松手时滑块回弹到起点。
 *
 * @param onAuthorized 核验通过后调用，参数是 [BiometricAuthResult.Success]
 * @param onRejected 用户点击"拒绝执行"时经由控制器调用
 * @param title 卡片标题；为空时使用默认标题
 * @param riskDescription 风险描述；为空时使用默认描述
 * @param riskCategory 风险分类（显示其中文标签）
 * @param fallbackPolicy 生物特征回退策略；默认 [BiometricFallbackPolicy.REQUIRE_DEVICE_AUTH]
 * @param authenticator 生物特征适配器；默认 [AndroidBiometricAuthenticator]
 * @param modifier 调用方 Modifier
 */
@Composable
fun BiometricSlideToAuthorize(
    onAuthorized: (BiometricAuthResult.Success) -> Unit,
    onRejected: () -> Unit,
    title: String,
    riskDescription: String,
    riskCategory: T3RiskCategory = T3RiskCategory.PAYMENT,
    fallbackPolicy: BiometricFallbackPolicy = BiometricFallbackPolicy.REQUIRE_DEVICE_AUTH,
    authenticator: BiometricAuthenticator = AndroidBiometricAuthenticator,
    modifier: Modifier = Modifier,
) {
    val colors = HanaTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This shape is used for both the clip and the border of the card; the halo in drawBehind
    // repeats the same 20 dp radius on its own.
    val shape = RoundedCornerShape(20.dp)

    // 决策编排器：滑动阈值 → 生物特征 → 放行 / 回滚
    val controller = remember(authenticator, fallbackPolicy) {
        // The controller is rebuilt only when authenticator or fallbackPolicy changes, so its
        // phase survives ordinary recompositions.
        BiometricSafeGateController(authenticator, fallbackPolicy)
    }
    // Seeded once from the controller and afterwards resynced when authorize returns or on reject; this
    // local copy decides the label, the thumb icon and whether dragging is enabled.
    var gatePhase by remember { mutableStateOf(controller.phase) }
    // Null or blank hides the status line; it is set from a non-success result's message and
    // cleared each time a new verification starts.
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // 外圈光晕脉冲动画
    val transition = rememberInfiniteTransition(label = "T3BiometricGateHalo")
    // The alpha moves from 0.4 to 0.9 and back, taking 1200 ms each way; the halo multiplies it by
    // 0.5, so the stroke alpha ranges from 0.2 to 0.45.
    val haloAlpha by transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "t3HaloPulse",
    )
    // A single accent colour shared by the halo, border, icon circle, category line, status text,
    // track label and thumb.
    val warning = Color(0xFFEA580C)

    // drawBehind comes before clip in this chain, so the halo is not cut by the rounded clip;
    // padding comes last, so it only insets the content.
    Column(
        modifier = modifier
            .testTag("t3-biometric-safe-gate-card")
            .fillMaxWidth()
            .drawBehind {
                // The 4 dp stroke is centred on the card's edge, so about 2 dp of it falls outside
                // the layout bounds.
                drawRoundRect(
                    color = warning.copy(alpha = haloAlpha * 0.5f),
                    size = size,
                    cornerRadius = CornerRadius(20.dp.toPx()),
                    style = Stroke(width = 4.dp.toPx()),
                )
            }
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, warning.copy(alpha = 0.55f), shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── 二次核验头：图标 + 标题 + 风险分类 ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(warning.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "🔐",
                    style = androidx.compose.ui.text.TextStyle(fontSize = 18.sp),
                )
            }
            Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp)) {
                // The default heading is used only for display; the raw title, even if empty, is
                // what authorize receives.
                Text(
                    text = title.ifEmpty { "T3 高危操作生物特征授权" },
                    color = colors.ink,
                    style = androidx.compose.ui.text.TextStyle(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                Text(
                    text = riskCategory.labelZh + " · 指纹/面容二次核验",
                    color = warning,
                    style = androidx.compose.ui.text.TextStyle(
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }

        // As with the title, the fallback text is only for display, and authorize is given the raw
        // riskDescription.
        Text(
            text = riskDescription.ifEmpty {
                "此操作属于高危不可逆动作，请向右滑动并完成系统指纹/面容验证后放行。"
            },
            color = colors.ink2,
            style = androidx.compose.ui.text.TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
        )

        // 状态提示（非空白时显示）
        statusMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                text = message,
                modifier = Modifier.testTag("t3-biometric-status"),
                color = warning,
                style = androidx.compose.ui.text.TextStyle(fontSize = 12.sp),
            )
        }

        // ── 滑动轨道 ──
        var trackWidthPx by remember { mutableFloatStateOf(0f) }
        val thumbSize = 48.dp
        // The extra 8 dp covers the 4 dp padding on each side of the thumb, so the thumb stops
        // flush with the track's right end.
        val thumbSizePx = with(LocalDensity.current) { (thumbSize + 8.dp).toPx() }
        // This stays 0 until onSizeChanged reports the track width, and also when the track is
        // narrower than the thumb. For example, a 320 px track with a 112 px thumb (48 dp and its
        // 4 dp padding at density 2) gives 208 px of travel, so the 0.85 threshold is reached at
        // about 177 px.
        val maxDragPx = (trackWidthPx - thumbSizePx).coerceAtLeast(0f)
        // This is the thumb's horizontal offset in pixels, kept within 0..maxDragPx by the clamp
        // in the drag handler.
        val dragOffset = remember { Animatable(0f) }

        // ERROR shares the idle label, and dragging is enabled in both phases, so a failed attempt
        // can be retried by sliding again.
        val trackLabel = when (gatePhase) {
            BiometricGatePhase.SLIDE_LOCKED,
            BiometricGatePhase.ERROR -> "滑动并验证指纹/面容 ❯❯❯"
            BiometricGatePhase.VERIFYING_BIOMETRIC -> "正在核验生物特征…"
            BiometricGatePhase.AUTHORIZED -> "硬件验证通过 ✓"
            BiometricGatePhase.REJECTED -> "已拒绝执行"
        }

        // onSizeChanged stores the measured width, which recomposes this block with a real
        // maxDragPx; before the first measurement every drag is clamped to 0.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(HanaShapes.pill)
                .background(colors.fill)
                .border(1.dp, colors.edge, HanaShapes.pill)
                .onSizeChanged { trackWidthPx = it.width.toFloat() }
                .testTag("t3-slide-track"),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Progress only controls how faded the label is. With 104 px dragged out of 208,
            // progress is 0.5 and the label alpha is 0.5; past 0.75 progress the alpha stays at
            // its 0.25 floor.
            val progress = if (maxDragPx > 0f) {
                (dragOffset.value / maxDragPx).coerceIn(0f, 1f)
            } else {
                0f
            }
            // 滑动越远，轨道文字越淡
            Text(
                text = trackLabel,
                modifier = Modifier.fillMaxWidth(),
                color = warning.copy(alpha = (1f - progress).coerceIn(0.25f, 1f)),
                textAlign = TextAlign.Center,
                style = androidx.compose.ui.text.TextStyle(
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )

            // offset is applied before padding, so the 4 dp inset travels with the thumb; reading
            // the value inside the lambda moves the thumb without recomposing this block.
            Box(
                modifier = Modifier
                    .offset { IntOffset(dragOffset.value.roundToInt(), 0) }
                    .padding(4.dp)
                    .size(thumbSize)
                    .shadow(4.dp, CircleShape)
                    .clip(CircleShape)
                    .background(warning)
                    .draggable(
                        state = rememberDraggableState { delta ->
                            scope.launch {
                                // Each drag delta launches a snapTo that clamps the new position.
                                // For example, at 200 px with a +20 px delta on a 208 px travel,
                                // the thumb lands at 208.
                                dragOffset.snapTo((dragOffset.value + delta).coerceIn(0f, maxDragPx))
                            }
                        },
                        orientation = Orientation.Horizontal,
                        enabled = gatePhase == BiometricGatePhase.SLIDE_LOCKED ||
                            gatePhase == BiometricGatePhase.ERROR,
                        onDragStopped = {
                            val dragProgress = if (maxDragPx > 0f) dragOffset.value / maxDragPx else 0f
                            if (maxDragPx > 0f && dragProgress >= 0.85f) {
                                // The thumb first animates to the end of the track, and only then
                                // does the phase switch to VERIFYING_BIOMETRIC, which disables
                                // dragging and changes the label.
                                scope.launch {
                                    dragOffset.animateTo(maxDragPx)
                                    gatePhase = BiometricGatePhase.VERIFYING_BIOMETRIC
                                    statusMessage = null
                                    // slideProgress is the ratio measured at release, for example
                                    // 0.9, not the 1.0 reached after the snap to the end.
                                    val result = controller.authorize(
                                        context = context,
                                        title = title,
                                        riskCategory = riskCategory,
                                        riskDescription = riskDescription,
                                        slideProgress = dragProgress,
                                    )
                                    // authorize suspends, so the phase is read back only after it
                                    // returns; this local copy and the controller's phase agree
                                    // from here on.
                                    gatePhase = controller.phase
                                    // On success the thumb stays at the end, and the phase read
                                    // back from the controller decides the label and glyph.
                                    if (result is BiometricAuthResult.Success) {
                                        onAuthorized(result)
                                    } else {
                                        statusMessage = result.message
                                        // The spring-back runs in its own coroutine, so the status
                                        // message is already showing while the thumb returns.
                                        scope.launch { dragOffset.animateTo(0f) }
                                    }
                                }
                            } else {
                                // 未达阈值：回弹到起点
                                scope.launch { dragOffset.animateTo(0f) }
                            }
                        },
                    )
                    .testTag("t3-slide-thumb"),
                contentAlignment = Alignment.Center,
            ) {
                // The thumb shows a check only in AUTHORIZED and an arrow in every other phase.
                Text(
                    text = if (gatePhase == BiometricGatePhase.AUTHORIZED) "✓" else "➔",
                    color = Color.White,
                    style = androidx.compose.ui.text.TextStyle(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }

        // ── 拒绝执行 ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // The click handler does not check the phase, so reject can be tapped at
                        // any time, including during verification; gatePhase is copied only after
                        // reject returns.
                        controller.reject(context, onRejected)
                        gatePhase = controller.phase
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag("t3-safe-gate-reject"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "拒绝执行",
                    color = colors.ink3,
                    style = androidx.compose.ui.text.TextStyle(
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
    }
}
