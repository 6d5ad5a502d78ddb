/*
 * Draws an animated mascot on a Compose Canvas: a body outline that morphs between shape rings,
 * two eyes whose outlines morph through a pool of eye rings, and optional orbit, zzz, confetti and
 * ribbon effects. The composable resolves emotion and shape data from MascotData, then starts
 * coroutines keyed on the emotion id (pool rotation, blinking, keyframe sequences, antics, bursts)
 * that write state the draw lambda reads every frame. All geometry is laid out in 259-unit
 * coordinates and goes through one shared body transform, so the eyes follow the body's scale,
 * rotation and offset. Helper functions sample keyframes, keep the body colour visible against the
 * theme background, and map bot shape, mood and task phase to the string keys the composable
 * takes.
 */
package com.dradedex.agent.ui.components.mascot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import com.dradedex.agent.capsule.AgentTaskPhase
import com.dradedex.agent.ui.components.GrokBotMood
import com.dradedex.agent.ui.components.GrokBotShape
import com.dradedex.agent.ui.theme.HanaTheme
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun EmotionBallMascot(
    mascotSize: Dp,
    emotionId: String,
    modifier: Modifier = Modifier,
    shapeKey: String = "blob",
    working: Boolean = false,
    audioAmp: Float = 0f,
    /** 注意形态：呼吸减弱、略缩小、描边改用强调色 */
    alert: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Holds an emotion id that a finished keyframe sequence chains to; while set, it overrides
    // emotionId.
    val autoNext = remember { mutableStateOf<String?>(null) }
    // Clears the chained override whenever the caller passes a new emotionId, so the caller's
    // choice wins again.
    LaunchedEffect(emotionId) { autoNext.value = null }
    val activeId = autoNext.value ?: emotionId
    // Changing activeId reloads data, and every effect keyed on data.id restarts with it.
    val data = remember(activeId) { MascotData.emotion(activeId) }
    val shape = remember(shapeKey) { MascotData.resolveShape(shapeKey) }

    val ink = HanaTheme.colors
    // Background luminance below 0.42 counts as a dark theme; this choice drives shadow, stroke,
    // highlight and contrast fixes below.
    val isDark = ink.bg.luminance() < 0.42f
    val accent = ink.accent

    val mouthAmp by animateFloatAsState(
        targetValue = audioAmp.coerceIn(0f, 1f),
        animationSpec = spring(dampingRatio = 0.52f, stiffness = 460f),
        label = "mascotAudioAmp",
    )

    // ---- 形态变形 0..1 ----
    val fromShape = remember { mutableStateOf(shape) }
    // Starts at 1 so the first frame shows the settled shape, not a morph.
    val shapeT = remember { Animatable(1f) }
    LaunchedEffect(shapeKey) {
        // Skips the morph when the resolved shape equals the one last reached; fromShape is only
        // updated once the spring finishes, so a key change mid-morph cancels this coroutine and
        // the next morph starts from the old shape.
        if (fromShape.value == shape) return@LaunchedEffect
        shapeT.snapTo(0f)
        shapeT.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 90f))
        fromShape.value = shape
    }

    // ---- 表情环：pool 轮播 ----
    val poolIdx = remember(data.id) { mutableIntStateOf(data.pool.first()) }
    // Pool values are indices into MascotData.rings; every few seconds a different one is picked
    // at random, never the current one.
    LaunchedEffect(data.id) {
        if (data.pool.size <= 1) return@LaunchedEffect
        // With poolMs such as [2000, 4000], the wait is drawn from 2000 up to 3999 ms; without it,
        // 3200 ms.
        delay(data.poolMs?.let { Random.nextLong(it[0].toLong(), it[1].toLong()) } ?: 3200L)
        while (true) {
            val others = data.pool.filter { it != poolIdx.intValue }
            poolIdx.intValue = others.random()
            delay(data.poolMs?.let { Random.nextLong(it[0].toLong(), it[1].toLong()) } ?: 3200L)
        }
    }
    // Springs between pool indices, so a jump from index 1 to 4 passes through the rings between
    // them; poolSpeed 2 gives stiffness 162.
    val morphT by animateFloatAsState(
        targetValue = poolIdx.intValue.toFloat(),
        animationSpec = spring(
            dampingRatio = 0.58f,
            stiffness = 110f + data.poolSpeed * 26f,
        ),
        label = "mascotMorph",
    )
    val openAnim by animateFloatAsState(
        targetValue = data.openness,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 240f),
        label = "mascotOpen",
    )

    // ---- 生命时钟：驱动呼吸/视线/z ----
    val transition = rememberInfiniteTransition(label = "mascotLife")
    // Life clock for breathing, gaze and the zzz drift, one cycle per 3200 ms, or 5200 ms when the
    // emotion shows zzz.
    val t by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (data.zzz) 5200 else 3200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "mascotT",
    )
    // 轨道跑马灯：独立周期
    val orbitA by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2100, easing = LinearEasing), RepeatMode.Restart),
        label = "mascotOrbitT",
    )

    // ---- 眨眼 ----
    val isBlinking = remember(data.id) { mutableStateOf(false) }
    // Emotions without blinkMs never blink; otherwise the eyes close for 100 ms after each random
    // wait within the band.
    LaunchedEffect(data.id) {
        val band = data.blinkMs ?: return@LaunchedEffect
        while (true) {
            delay(Random.nextLong(band[0].toLong(), band[1].toLong()))
            isBlinking.value = true
            delay(100)
            isBlinking.value = false
        }
    }
    // A closed blink scales eye openness to 0.05, reached over 90 ms.
    val blinkFactor by animateFloatAsState(
        targetValue = if (isBlinking.value) 0.05f else 1f,
        animationSpec = tween(durationMillis = 90),
        label = "mascotBlink",
    )

    // ---- 关键帧序列采样 ----
    val seqPose = remember(data.id) { mutableStateOf<SeqPose?>(null) }
    LaunchedEffect(data.id) {
        // Emotions without a keyframe sequence clear any pose left from the previous one.
        val seq = MascotData.sequences[data.id] ?: run { seqPose.value = null; return@LaunchedEffect }
        // The first frame time is the sequence origin, so frame offsets count from when the effect
        // starts.
        val t0 = withFrameMillis { it }
        while (true) {
            // Samples once per frame until the last keyframe's time has passed.
            val now = withFrameMillis { it }
            val elapsed = now - t0
            seqPose.value = sample(seq, elapsed.toInt())
            if (elapsed >= seq.frames.last().at) {
                // A non-holding sequence drops its pose at the end, so drawing falls back to the
                // emotion's base values.
                if (!seq.hold) seqPose.value = null
                // After a 160 ms pause, chaining to the next id changes activeId, which cancels
                // this effect and starts the next emotion's effects.
                seq.next?.let { n -> delay(160); autoNext.value = n }
                break
            }
        }
    }

    // ---- 偶发小动作：歪一下 / 跳一下 ----
    val spin = remember { Animatable(0f) }
    val hop = remember { Animatable(0f) }
    LaunchedEffect(data.id) {
        // Resets both antics on each emotion change so an interrupted tilt or hop does not leave
        // the body offset.
        spin.snapTo(0f); hop.snapTo(0f)
        if (!data.antics) return@LaunchedEffect
        // The first antic comes 9 to 18 seconds after the emotion starts, then again after each
        // further wait of that length.
        delay(Random.nextLong(9000, 18000))
        while (true) {
            if (Random.nextBoolean()) {
                val dir = if (Random.nextBoolean()) 1f else -1f
                spin.animateTo(dir * 16f, tween(380))
                spin.animateTo(0f, tween(240))
            } else {
                // A hop moves the body 15 units up, then springs back with a bouncy overshoot.
                hop.animateTo(-15f, tween(150))
                hop.animateTo(0f, spring(dampingRatio = 0.42f, stiffness = 320f))
            }
            delay(Random.nextLong(9000, 18000))
        }
    }

    // ---- 一次性爆发/飘带 ----
    val burst = remember { Animatable(1f) }
    LaunchedEffect(data.id) {
        if (data.confetti > 0f || data.ribbons) {
            // Replays the burst from 0 to 1 once per emotion, over 1300 ms with confetti and 900
            // ms with ribbons only.
            burst.snapTo(0f); burst.animateTo(1f, tween(if (data.confetti > 0f) 1300 else 900))
        }
    }

    val interactionSource = remember { MutableInteractionSource() }
    // Pressed state comes from the same source the clickable uses, so without onClick it stays
    // false and the scale stays 1.
    val pressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.92f else 1f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 700f),
        label = "mascotPress",
    )

    val sp = seqPose.value
    // A sequence pose colour takes priority over the emotion's hex colour.
    val drawColor = mascotBodyColor(sp?.color, data.color, isDark, ink.bg)
    // Picks near-black eyes on light bodies and near-white eyes on dark ones, split at luminance
    // 0.5.
    val ink2 = if (drawColor.luminance() > 0.5f) Color(0xFF17181D) else Color(0xFFF4F6FB)
    val stroke = if (isDark) Color.White.copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.1f)

    val eyeRings = MascotData.rings

    Canvas(
        modifier = modifier
            .size(mascotSize)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .then(
                if (onClick != null)
                    Modifier.clickable(interactionSource, indication = null, onClick = onClick)
                else Modifier
            ),
    ) {
        val curSeq = seqPose.value
        val fShape = fromShape.value
        // 以 259 单位的画布坐标绘制，主体中心在 114.2705
        val mid = 114.2705f
        // With a 259 px canvas, s is 1 and the inset is 15, so the body centre lands at 129.27 px,
        // about half of 259.
        val s = size.minDimension / 259f
        val inset = s * 15f

        // Maps 259-unit coordinates to pixels, shifted by the inset.
        fun pt(x: Float, y: Float) = Offset(x * s + inset, y * s + inset)

        val lP = shapeT.value
        // The shape's eye factor scales both axes on top of its own x and y eye scales, all
        // blended by the shape morph progress.
        val shSx = lerp(fShape.sx, shape.sx, lP) * lerp(fShape.eye, shape.eye, lP)
        val shSy = lerp(fShape.sy, shape.sy, lP) * lerp(fShape.eye, shape.eye, lP)
        val shFx = lerp(fShape.fx, shape.fx, lP)
        val shFy = lerp(fShape.fy, shape.fy, lP)

        // 音频：微反弹（横轻竖重）+ 上抬
        val ampE = mouthAmp
        val breatheK = data.breathe * (if (alert) 0.65f else 1f)
        // At t = 0.25 the sine is 1, so breathing peaks at 1 + breatheK; alert mode cuts the
        // amplitude to 65%.
        val breathe = 1f + sin(t * 2f * PI.toFloat()) * breatheK
        // At full amplitude the body grows by 5.5% across and 10.5% down and rises 7.5 units, the
        // same values computeAudioBounceScale and computeAudioBounceOffsetY return.
        val abx = 1f + ampE * 0.055f
        val aby = 1f + ampE * 0.105f
        val bs = data.bodyScale * breathe * (curSeq?.bodyScale ?: 1f) * (if (alert) 0.96f else 1f)
        val sx = bs * abx
        val sy = bs * aby
        // Rotation sums the emotion's base angle, sequence pose, spin antic and a 5 degree tilt
        // when alert and not working.
        val rot = data.bodyRotate + (curSeq?.bodyRotate ?: 0f) + spin.value +
            (if (alert && !working) -5f else 0f)
        val bodyDy = -ampE * 7.5f
        val dy = data.bodyY + (curSeq?.bodyY ?: 0f) + hop.value + bodyDy

        // Scales a point about the body centre, rotates it by rot degrees, adds dy, then maps to
        // pixels; the body outline, orbit and eyes all pass through it.
        fun xf(x: Float, y: Float): Offset {
            val ox = (x - mid) * sx
            val oy = (y - mid) * sy
            val a = rot * PI.toFloat() / 180f
            val ca = cos(a); val sa = sin(a)
            return pt(mid + ox * ca - oy * sa, mid + ox * sa + oy * ca + dy)
        }

        // 外环光 + 软阴影
        if (ampE > 0.03f) {
            // Glow ring appears only above amplitude 0.03; its alpha grows with amplitude and is
            // capped at 0.45.
            val c = xf(mid, mid)
            drawCircle(accent.copy(alpha = (0.14f + ampE * 0.28f).coerceAtMost(0.45f)),
                radius = (0.4f + ampE * 0.09f) * 259f * s, center = c,
                style = Stroke(width = (1.5f + ampE * 2.2f) * s * 1.5f))
        }
        // The soft drop shadow is drawn only on light themes and outside alert mode.
        if (!isDark && !alert) {
            val g = Brush.radialGradient(listOf(Color.Black.copy(alpha = 0.07f), Color.Transparent),
                center = pt(mid, mid + 18f), radius = 119.14f * s)
            drawCircle(g, radius = 119.14f * s, center = pt(mid, mid + 18f))
        }

        // 形态插值路径
        val pn = minOf(fShape.ring.size, shape.ring.size) / 2
        val ringPts = ArrayList<Offset>(pn)
        for (k in 0 until pn) {
            val bx = fShape.ring[k * 2] + (shape.ring[k * 2] - fShape.ring[k * 2]) * lP
            val by = fShape.ring[k * 2 + 1] + (shape.ring[k * 2 + 1] - fShape.ring[k * 2 + 1]) * lP
            ringPts.add(xf(bx, by))
        }

        // orbit 表情或工作中：彩虹轨道 + 跑马灯
        if (data.orbit || working) {
            // Inset offset scales with size but stays between 3 and 7 dp.
            val inward = (11.5f * s).coerceIn(3.dp.toPx(), 7.dp.toPx())
            val inner = Path()
            for (k in 0 until pn) {
                // Each point's normal is perpendicular to the chord between its two neighbours,
                // indices wrapped so the first and last points connect; a zero-length chord gives
                // no offset.
                val pa = ringPts[(k - 1 + pn) % pn]
                val pb = ringPts[(k + 1) % pn]
                val tx = pb.x - pa.x; val ty = pb.y - pa.y
                val len = hypot(tx, ty)
                val p = ringPts[k]
                val nx: Float; val ny: Float
                if (len > 0.0001f) { nx = ty / len; ny = -tx / len } else { nx = 0f; ny = 0f }
                val q = Offset(p.x + nx * inward, p.y + ny * inward)
                if (k == 0) inner.moveTo(q.x, q.y) else inner.lineTo(q.x, q.y)
            }
            inner.close()
            // Measures the offset outline as a closed loop, so its length includes the closing
            // edge.
            val meas = PathMeasure().apply { setPath(inner, true) }
            val total = meas.length
            if (total > 1f) {
                val arc = total * 0.78f
                // The lit arc covers 78% of the loop; with length 400 and orbitA 0.5 it starts at
                // 200, and since 512 exceeds 400 it is drawn as 200 to 400 plus 0 to 112.
                val start = (orbitA * total) % total
                val seg = Path()
                if (start + arc <= total) meas.getSegment(start, start + arc, seg, startWithMoveTo = true)
                else {
                    meas.getSegment(start, total, seg, startWithMoveTo = true)
                    meas.getSegment(0f, start + arc - total, seg, startWithMoveTo = false)
                }
                val cc = xf(mid, mid)
                val rainbow = listOf(Color(0xFF6366F1), Color(0xFFA855F7), Color(0xFFFF52A8),
                    Color(0xFF38BDF8), Color(0xFF34D399), Color(0xFF6366F1))
                // Stroke width scales with size but stays between 2.5 and 4.5 dp; a thin track,
                // then a 2.2x faint halo, then the full-colour arc are layered.
                val w = (8.5f * s).coerceIn(2.5f.dp.toPx(), 4.5f.dp.toPx())
                drawPath(inner, Color(if (isDark) 0x24FFFFFF else 0x18000000),
                    style = Stroke(width = w * 0.42f))
                drawPath(seg, Brush.sweepGradient(rainbow.map { it.copy(alpha = 0.4f) }, cc),
                    style = Stroke(width = w * 2.2f, cap = StrokeCap.Round))
                drawPath(seg, Brush.sweepGradient(rainbow, cc),
                    style = Stroke(width = w, cap = StrokeCap.Round))
            }
        }

        // The body is drawn after the orbit, so where the two overlap the body paints over it.
        val body = Path()
        for (k in 0 until pn) {
            val p = ringPts[k]
            if (k == 0) body.moveTo(p.x, p.y) else body.lineTo(p.x, p.y)
        }
        body.close()

        // 主体填充 + 描边
        val fillBrush = Brush.radialGradient(
            listOf(if (isDark) lerp(drawColor, Color.White, 0.10f) else lerp(drawColor, Color.White, 0.16f), drawColor),
            center = pt(mid - 20f, mid - 28f), radius = 160.58f * s,
        )
        drawPath(body, brush = fillBrush)
        drawPath(body, color = if (alert) accent.copy(alpha = 0.45f) else stroke,
            style = Stroke(width = (if (alert) 1.5f else 1.1f) * s * 2.2f))

        // ---- 眼睛 ----
        val morphF = floor(morphT).toInt().coerceIn(0, eyeRings.lastIndex)
        val morphIdx = (morphF + 1).coerceAtMost(eyeRings.lastIndex)
        val morphLocal = morphT - morphF
        val openNow = openAnim * blinkFactor
        val gazeX = sin(t * 2f * PI.toFloat() * 0.5f) * 1.6f
        val gazeY = sin(t * 2f * PI.toFloat() * 0.37f) * 1.1f

        for (eyeSide in 0..1) {
            val ra = eyeRings[morphF][eyeSide]
            val rb = eyeRings[morphIdx][eyeSide]
            val nPts = minOf(ra.size, rb.size)
            val pts = FloatArray(nPts) { i -> ra[i] + (rb[i] - ra[i]) * morphLocal }
            // A negative openness means the sequence pose does not set that eye, so it counts as
            // fully open.
            val rawOpen = if (curSeq == null) -1f else (if (eyeSide == 0) curSeq.openL else curSeq.openR)
            val baseOpen = if (rawOpen >= 0f) rawOpen else 1f
            // Openness is clamped to 0.02 to 2.4 so an eye never collapses fully or stretches
            // without bound.
            val open = (baseOpen * openNow).coerceIn(0.02f, 2.4f)
            val exs = (curSeq?.eyeSx ?: 1f).coerceIn(0.2f, 2.6f)
            val eys = (curSeq?.eyeSy ?: 1f).coerceIn(0.2f, 2.6f)
            val embedShift = curSeq?.eyeY ?: 0f
            var cx = 0f; var cy = 0f
            // First applies the shape's eye scale and offset about the body centre, while summing
            // points to find the eye's centroid.
            for (i in 0 until nPts step 2) {
                pts[i] = mid + (pts[i] - mid) * shSx + shFx
                pts[i + 1] = mid + (pts[i + 1] - mid) * shSy + shFy
                cx += pts[i]; cy += pts[i + 1]
            }
            val countF = (nPts / 2).toFloat()
            cx /= countF; cy /= countF
            val p2 = Path()
            // Then scales the eye about its own centroid, opening only vertically, adds gaze and
            // the pose's eye shift, and passes it through the body transform.
            for (i in 0 until nPts step 2) {
                val ox = cx + (pts[i] - cx) * exs + gazeX
                val oy = cy + (pts[i + 1] - cy) * open * eys + gazeY + embedShift
                val pp = xf(ox, oy)
                if (i == 0) p2.moveTo(pp.x, pp.y) else p2.lineTo(pp.x, pp.y)
            }
            p2.close()
            drawPath(p2, color = ink2)
        }

        // zzz：3 颗 Z 顶部循环上飘
        if (data.zzz) {
            val zb = Color(0xFF8A8FA3)
            for (i in 0 until 3) {
                // Phases are spaced by a third; at t = 0.8 the second Z has phase 0.13, so it sits
                // near the start of its rise at alpha about 0.78.
                val ph = (t + i * 0.33f) % 1f
                val p = pt(mid + 72f + ph * 26f, mid - 66f - 58f * ph)
                val zs = (7f + ph * 5f) * s * 0.6f
                val zc = zb.copy(alpha = (1f - ph) * 0.9f)
                val zw = s * 1.6f * 1.6f
                // Three strokes form each Z: the top bar, the diagonal and the bottom bar.
                drawLine(zc, Offset(p.x - zs, p.y - zs), Offset(p.x + zs, p.y - zs), zw, StrokeCap.Round)
                drawLine(zc, Offset(p.x + zs, p.y - zs), Offset(p.x - zs, p.y + zs), zw, StrokeCap.Round)
                drawLine(zc, Offset(p.x - zs, p.y + zs), Offset(p.x + zs, p.y + zs), zw, StrokeCap.Round)
            }
        }

        // 顶部小礼花
        if (data.confetti > 0f) {
            val k = burst.value
            if (k < 1f) {
                // Seeding by the emotion id gives the same sequence each frame, so each confetti
                // dot keeps its angle and distance for the whole burst.
                val rnd = Random(data.id.hashCode())
                val palette = listOf(Color(0xFFFF8FC7), Color(0xFFFFD36E), Color(0xFF7BD5FF), Color(0xFFB68CFF))
                // Count scales with confetti strength, at least 6: strength 0.2 gives 3, raised to
                // 6.
                val n = (14 * data.confetti).roundToInt().coerceAtLeast(6)
                for (i in 0 until n) {
                    val ang = rnd.nextFloat() * 2f * PI.toFloat()
                    // Dots fly out as the burst progresses, fall by k squared times 46 units and
                    // fade as k nears 1.
                    val r = (26f + rnd.nextFloat() * 86f) * k
                    val cx = mid + 18f * cos(ang)
                    val cy = mid - 44f + 10f * sin(ang)
                    drawCircle(palette[i % palette.size].copy(alpha = (1f - k).coerceIn(0f, 1f)),
                        radius = s * 2.2f * 2.4f, center = pt(cx + r * cos(ang), cy + r * sin(ang) + k * k * 46f))
                }
            }
        }

        // 扫过的飘带（弧线自转）
        if (data.ribbons) {
            val k = burst.value
            if (k < 1f) {
                val c = pt(mid, mid)
                val r = 108.78f * s
                // The arc turns from -40 degrees at the start of the burst to 180 degrees at the
                // end while fading out.
                val sweep = 220f * k - 40f
                rotate(degrees = sweep, pivot = c) {
                    drawArc(Color(0xFFFFB74D).copy(alpha = (1f - k) * 0.9f),
                        startAngle = 0f, sweepAngle = 150f, useCenter = false,
                        topLeft = Offset(c.x - r, c.y - r),
                        size = Size(r * 2, r * 2),
                        style = Stroke(width = 3.4f * (s * 2.4f), cap = StrokeCap.Round))
                }
            }
        }

        Unit
    }
}

// 在关键帧之间插值出当前姿态
private fun sample(seq: MascotData.Sequence, timeMs: Int): SeqPose {
    // Default a and b are the first and last frames; after the loop, a is the last frame at or
    // before timeMs and b the first at or after it.
    var a = seq.frames.first()
    var b = seq.frames.last()
    for (i in seq.frames.indices) {
        if (seq.frames[i].at <= timeMs) a = seq.frames[i]
        if (seq.frames[i].at >= timeMs) {
            b = seq.frames[i]
            break
        }
    }
    // For frames at 0, 400 and 1000 and time 600, a is 400, b is 1000 and k is 0.33; when a and b
    // are the same frame, the minimum span of 1 avoids dividing by zero.
    val span = (b.at - a.at).coerceAtLeast(1)
    val k = ((timeMs - a.at).toFloat() / span).coerceIn(0f, 1f)
    val ca = a.bodyColor
    val cb = b.bodyColor
    // When only one bounding frame sets a colour, that colour is used unblended.
    val color = when {
        ca != null && cb != null -> lerp(parseHexColor(ca), parseHexColor(cb), k)
        cb != null -> parseHexColor(cb)
        ca != null -> parseHexColor(ca)
        else -> null
    }
    return SeqPose(
        mixOpen(a.openL, b.openL, k),
        mixOpen(a.openR, b.openR, k),
        a.eyeSx + (b.eyeSx - a.eyeSx) * k,
        a.eyeSy + (b.eyeSy - a.eyeSy) * k,
        a.eyeY + (b.eyeY - a.eyeY) * k,
        a.bodyY + (b.bodyY - a.bodyY) * k,
        a.bodyScale + (b.bodyScale - a.bodyScale) * k,
        a.bodyRotate + (b.bodyRotate - a.bodyRotate) * k,
        color,
    )
}

// 与背景亮度太接近时向白/深棕偏移，保证主体可见
private fun mascotBodyColor(seqColor: Color?, hex: String?, isDark: Boolean, bg: Color): Color {
    var c = seqColor ?: hex?.let { parseHexColor(it) } ?: Color(0xFFF6EFE4)
    // On a light background with luminance 0.9, a body at 0.8 is within 0.2, so it is blended 30%
    // toward the dark brown.
    if (abs(c.luminance() - bg.luminance()) < 0.2f) {
        c = if (isDark) lerp(c, Color.White, 0.28f) else lerp(c, Color(0xFF6B5F4E), 0.3f)
    }
    return c
}

/**
 * A string that parseColor rejects falls back to a fixed warm off-white instead of throwing.
 */
private fun parseHexColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color(0xFFF4ECDF))

/**
 * Returns the shapeKey strings EmotionBallMascot accepts for each bot shape.
 */
fun shapeKeyFor(shape: GrokBotShape): String = when (shape) {
    GrokBotShape.Circle -> "blob"
    GrokBotShape.Triangle -> "wedge"
    GrokBotShape.Square -> "square"
    GrokBotShape.Diamond -> "gem"
}

fun computeAudioBounceScale(amplitude: Float): Pair<Float, Float> {
    val a = amplitude.coerceIn(0f, 1f)
    return (1f + a * 0.055f) to (1f + a * 0.105f)
}

fun computeAudioBounceOffsetY(amplitude: Float): Float = -amplitude.coerceIn(0f, 1f) * 7.5f

fun mascotEmotionId(mood: GrokBotMood, working: Boolean, phase: AgentTaskPhase = AgentTaskPhase.Idle): String {
    // Task phase is consulted only while working in the Thinking mood; other cases map by mood
    // alone, with a default id for moods not listed.
    return if (working && mood == GrokBotMood.Thinking) {
        when (phase) {
            AgentTaskPhase.Starting -> "31"
            AgentTaskPhase.Exploring -> "40"
            AgentTaskPhase.Operating -> "16"
            AgentTaskPhase.Approaching -> "19"
            AgentTaskPhase.Soothing -> "20"
            else -> "30"
        }
    } else {
        when (mood) {
            GrokBotMood.Happy -> "33"
            GrokBotMood.Wink -> "14"
            GrokBotMood.Thinking -> "32"
            GrokBotMood.Curious -> "03"
            GrokBotMood.Shocked -> "13"
            GrokBotMood.Sleepy -> "00"
            else -> "02"
        }
    }
}

// 负值表示未指定开合度：两端都未指定为 -1，否则取已指定的一端
private fun mixOpen(a: Float, b: Float, k: Float): Float {
    if (a < 0f && b < 0f) return -1f
    if (a < 0f) return b
    if (b < 0f) return a
    // Both ends set: 0.2 and 1.0 at k = 0.5 give 0.6.
    return a + (b - a) * k
}
