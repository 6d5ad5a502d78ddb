/*
 * Renders two Compose panels for agent telemetry. TelemetryWaterfall sums the stage durations into
 * one total. It then draws a stacked bar whose segments are weighted by each stage's share,
 * followed by one list row per stage showing its duration and whole-number percentage.
 * EdgePulseChart derives a status label, a latency label and colors from the edgeActive and
 * neuralMode flags, and pulses a status dot with an endless alpha animation. On a Canvas it draws
 * the latency history as a smoothed curve over a gradient fill, ending in a marker dot. Both
 * panels take their colors from HanaTheme and carry test tags.
 */
package com.dradedex.agent.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme

/**
 * Agent 执行时序瀑布流面板 (Agent Visual Workflow Waterfall Panel)
 *
 * 以按耗时比例堆叠的进度条平铺各阶段时长，并在下方列出每个阶段的耗时与占比。
 */
@Composable
fun TelemetryWaterfall(
    stages: List<TelemetryStage>,
    modifier: Modifier = Modifier
) {
    val colors = HanaTheme.colors
    // The total is clamped to at least 1 so the divisions below never divide by zero. When the
    // list is empty or every duration is 0, the header therefore reads "1ms" instead of 0.
    val totalMs = stages.sumOf { it.durationMs.toLong() }.coerceAtLeast(1L)

    // The children are laid out top to bottom: the header row, then the stacked ratio bar, then
    // the per-stage list.
    Column(
        modifier = modifier
            .testTag("telemetry-waterfall")
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .border(1.dp, colors.edge, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Title Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Indicator dot
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF3B82F6))
                )
                Text(
                    "执行时序瀑布流",
                    color = colors.ink,
                    style = TextStyle(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                )
            }
            Text(
                "全链路耗时: ${totalMs}ms",
                color = colors.ink2,
                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
            )
        }

        // Continuous Ratio Bar (stacked stage durations)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(HanaShapes.pill)
                .background(colors.fill),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Each segment's Row weight is its share of the total, raised to at least 0.01 because
            // Compose rejects weights that are not positive. Row divides the width by the sum of
            // the weights, so the floor skews tiny stages. For 999 ms and 1 ms the weights are
            // 0.999 and 0.01, so the small stage gets about 1% of the bar rather than 0.1%.
            stages.forEach { stage ->
                val weight = (stage.durationMs.toFloat() / totalMs).coerceIn(0.01f, 1.0f)
                Box(
                    modifier = Modifier
                        .weight(weight)
                        .height(8.dp)
                        .background(Color(stage.colorHex))
                )
            }
        }

        // Stage List Details
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // This local weight is a percentage used only for the label, not a layout weight.
            // Unlike the bar it has no floor, so a zero-duration stage lists as 0%.
            stages.forEach { stage ->
                val weight = (stage.durationMs.toFloat() / totalMs) * 100f
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The dot and the duration text reuse the stage's colorHex, so each list
                        // row visually matches its bar segment.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(Color(stage.colorHex))
                        )
                        Text(
                            stage.name,
                            color = colors.ink,
                            style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        )
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${stage.durationMs}ms",
                            color = Color(stage.colorHex),
                            style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        )
                        // toInt truncates instead of rounding: 333 ms of 1000 ms is 33.3, shown as
                        // "33%". The listed percentages can therefore add up to less than 100.
                        Text(
                            "(${weight.toInt()}%)",
                            color = colors.ink3,
                            style = TextStyle(fontSize = 11.sp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * 端侧神经脉冲监测 (Edge Pulse & Latency Telemetry)
 *
 * 动画的 LED 信号灯脉冲 + 发光折线链。
 */
@Composable
fun EdgePulseChart(
    historyLatenciesMs: List<Float>,
    edgeActive: Boolean,
    neuralMode: Boolean = true,
    modifier: Modifier = Modifier
) {
    val colors = HanaTheme.colors

    // Use a placeholder curve if the list is empty
    // so the chart is not blank on the first frame.
    val activeValues = if (historyLatenciesMs.isEmpty()) {
        // The placeholder depends on the mode. Without neuralMode every sample is below the
        // canvas's 8 ms baseline, so all points clamp to the bottom and the trace is flat. With
        // neuralMode the values from 11 to 16.8 produce a visible wave.
        if (!neuralMode) {
            // Ultra low flat latency under rule-only core mode
            listOf(0.8f, 0.9f, 0.7f, 1.0f, 0.8f)
        } else {
            // Natural basic inference curve
            listOf(12.0f, 14.5f, 11.0f, 15.2f, 13.0f, 16.8f, 12.4f)
        }
    } else {
        // A non-empty history is used as given, even a single value. The canvas then draws
        // nothing, because it needs at least two points.
        historyLatenciesMs
    }

    // The newest reading is the last list element, and the latency label shows it in neural mode.
    val latestLatencyMs = activeValues.lastOrNull() ?: 12.0f

    // Neural pulse glow animation
    val infiniteTransition = rememberInfiniteTransition(label = "EdgePulseGlow")
    // Alpha eases from 0.4 to 1.0 over 800 ms and then back, a 1.6 s full cycle. The animation
    // always runs, but only the dot uses it, and only while currentActive is true.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ledAlpha"
    )

    val ledColor = Color(0xFF10B981)
    val inactiveColor = Color(0xFF6B7280)
    // Both flags must be true. This one value drives the dot's pulse, the text colors and the
    // trace color, so with neuralMode off everything uses the inactive color even when edgeActive
    // is true.
    val currentActive = edgeActive && neuralMode

    // The branches are tested in order, so a false neuralMode wins. edgeActive = true with
    // neuralMode = false still shows the rule-engine label.
    val statusLabel = when {
        !neuralMode -> "纯规则引擎兜底 (< 1ms)"
        edgeActive -> "端侧神经核反射 ⚡"
        else -> "端侧待机中 (云端兜底)"
    }

    // In neural mode the latest value is formatted to one decimal, so 13.04 becomes "13.0 ms".
    // format uses the default locale, so some locales print a comma as the decimal separator.
    val latencyLabel = if (!neuralMode) "< 1.0 ms (规则)" else "%.1f ms".format(latestLatencyMs)

    Column(
        modifier = modifier
            .testTag("edge-pulse-chart")
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.fill)
            .border(1.dp, colors.edge, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Telemetry status row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Pulsing dot
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (currentActive) ledColor.copy(alpha = glowAlpha) else inactiveColor)
                )
                Text(
                    statusLabel,
                    color = if (currentActive) colors.ink else colors.ink3,
                    style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
                )
            }

            Text(
                latencyLabel,
                color = if (currentActive) ledColor else inactiveColor,
                style = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            )
        }

        // Latency trend canvas
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .testTag("edge-pulse-canvas")
        ) {
            // The trace color uses currentActive, like the dot and labels, so it also requires
            // neuralMode.
            val strokeColor = if (currentActive) ledColor else inactiveColor
            val width = size.width
            val height = size.height

            // A curve needs two points. This guard also stops spacingX below from dividing by zero
            // when the list has one element.
            if (activeValues.size < 2 || width <= 0f || height <= 0f) return@Canvas

            // Scaling logic: values from 8ms up to 22ms span the full canvas height
            val maxLatency = 14f.coerceAtLeast(1f)
            // Points are spread evenly so the first sits at x = 0 and the last at x = width. For
            // example, 7 points on a 300 px canvas are 50 px apart.
            val spacingX = width / (activeValues.size - 1)

            val path = Path()
            val fillPath = Path()

            activeValues.forEachIndexed { index, latency ->
                val x = index * spacingX
                // Normalize into vertical range: clip to bottom
                val normalizedY = (latency - 8f) / maxLatency // baseline 8ms offset
                // The pixel y is kept between 4 and height - 4. With height 40 px and latency 15,
                // normalizedY is (15 - 8) / 14 = 0.5 and posY is 0.5 × 32 = 16, giving y = 20. Any
                // latency ≤ 8 lands at y = 36, and any latency ≥ 22 lands at y = 4.
                val posY = (1f - normalizedY.coerceIn(0f, 1f)) * (height - 8f)
                val y = posY + 4f // leave 4px top/bottom margins

                if (index == 0) {
                    path.moveTo(x, y)
                    // The fill outline starts at the canvas bottom under the first point and rises
                    // to it, so the filled area is anchored to the bottom edge.
                    fillPath.moveTo(x, height)
                    fillPath.lineTo(x, y)
                } else {
                    // Smooth cubic curve connecting points
                    val prevX = (index - 1) * spacingX
                    // The previous point's y is recomputed with the same mapping as the current
                    // point and the tail dot. All three copies must change together, or the curve
                    // and the dot will stop lining up.
                    val prevNormalizedY = (activeValues[index - 1] - 8f) / maxLatency
                    val prevPosY = (1f - prevNormalizedY.coerceIn(0f, 1f)) * (height - 8f)
                    val prevY = prevPosY + 4f

                    // Both control points share the x halfway between the two points; the first
                    // uses the previous y and the second the current y. Each segment therefore
                    // leaves and enters its points horizontally and never overshoots the range
                    // between the two y values.
                    val controlX1 = (prevX + x) / 2f
                    path.cubicTo(controlX1, prevY, controlX1, y, x, y)
                    fillPath.cubicTo(controlX1, prevY, controlX1, y, x, y)
                }
            }

            // Close fill polygon
            fillPath.lineTo(width, height)
            // After the curve ends at x = width, the outline drops to the bottom-right corner.
            // close then returns it to the starting point at (0, height), sealing the gradient
            // area under the curve.
            fillPath.close()

            // 1. Draw fill gradient beneath line
            drawPath(
                path = fillPath,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        strokeColor.copy(alpha = 0.25f),
                        Color.Transparent
                    ),
                    startY = 0f,
                    endY = height
                )
            )

            // 2. Draw main neural trace
            drawPath(
                path = path,
                color = strokeColor,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            )

            // 3. Draw tail point glow dot
            val lastValue = activeValues.last()
            val lastNormalizedY = (lastValue - 8f) / maxLatency
            val lastPosY = (1f - lastNormalizedY.coerceIn(0f, 1f)) * (height - 8f)
            val lastY = lastPosY + 4f
            // This equals (size - 1) × spacingX, the last point's x, so the marker is centered on
            // the curve's end at the canvas's right edge.
            val tailX = width

            // The translucent 5 dp halo is drawn first so that the solid 2.5 dp core drawn next
            // paints over its center.
            drawCircle(
                color = strokeColor.copy(alpha = 0.4f),
                radius = 5.dp.toPx(),
                center = Offset(tailX, lastY)
            )
            drawCircle(
                color = strokeColor,
                radius = 2.5.dp.toPx(),
                center = Offset(tailX, lastY)
            )
        }
    }
}
