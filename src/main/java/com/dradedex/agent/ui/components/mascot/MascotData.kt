/*
 * Holds the mascot's fixed drawing data: body outlines sampled as flat polar rings around (HEAD_C,
 * HEAD_C), left and right eye outline pairs, emotion presets, and keyframe sequences keyed by
 * emotion id. Shapes, eye rings, emotions and sequences are each built on first access by lazy
 * delegates, then reused. Callers look shapes up through resolveShape, which maps petal aliases to
 * four stored keys and falls back to blob. Callers look emotions up through emotion(), which falls
 * back to id 02. Every pool value in the emotion table lies in 0..24, the index range of the 25
 * eye ring pairs.
 */
package com.dradedex.agent.ui.components.mascot

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Shared mascot geometry and presets: body polar rings, eye ring pairs,
 * emotion presets and animation sequences.
 */
object MascotData {
    // --- body geometry, viewBox "-15 -15 259 259" ---
    const val HEAD_C = 114.2705f
    /**
     * The view spans -15 to 244 on both axes and is centred at 114.5, so HEAD_C sits about 0.23
     * units up and left of centre. The blob radius reaches at most about 112 × 1.015 ≈ 113.7, so
     * that ring stays inside the box.
     */
    const val VIEW_MIN = -15f
    const val VIEW_SIZE = 259f
    /**
     * Each body ring holds 96 points, so its array is 192 floats long and samples are 3.75 degrees
     * apart.
     */
    const val BODY_POINT_COUNT = 96
    /**
     * Each eye ring holds 48 points, stored as 96 floats, with samples 7.5 degrees apart.
     */
    const val EYE_POINT_COUNT = 48
    const val FAMILY_NAME = "Hana 星灵花瓣"

    /**
     * Built only in buildStarPetalShapes. There, ring is sampled around (HEAD_C, HEAD_C) and the
     * other five values are set per shape.
     */
    data class BodyShape(
        val ring: FloatArray, // flat [x0,y0,x1,y1,...] of BODY_POINT_COUNT points
        val fx: Float,
        val fy: Float,
        val sx: Float,
        val sy: Float,
        val eye: Float,
    )

    /** Eye ring pairs [left, right], each of EYE_POINT_COUNT points. */
    val rings: List<Array<FloatArray>> by lazy { buildOriginalEyeRings() }

    /** Body shapes by key: blob, wedge, gem, square. */
    val shapes: Map<String, BodyShape> by lazy { buildStarPetalShapes() }

    /** Shape key or petal alias -> shape, defaulting to blob. */
    fun resolveShape(key: String): BodyShape = when (key) {
        "petal_cushion", "square" -> shapes.getValue("square")
        "petal_star", "gem" -> shapes.getValue("gem")
        "petal_sprout", "wedge" -> shapes.getValue("wedge")
        else -> shapes.getValue("blob")
    }

    // --- emotion presets ---
    data class Emotion(
        val id: String,
        val name: String,
        val group: String,      // "life" | "emotion" | "agent"
        val pool: IntArray,     // expression indices
        val poolMs: IntArray?,
        val poolSpeed: Float,
        val blinkMs: IntArray?, // blink interval [min,max] ms
        val openness: Float,
        val antics: Boolean,
        val bodyY: Float,
        val bodyRotate: Float,
        val breathe: Float,
        val bodyScale: Float,
        val color: String?,
        val zzz: Boolean,
        val orbit: Boolean,
        val ribbons: Boolean,
        val confetti: Float,
        val transition: Int,
    )

    /**
     * emotion() needs the ids to be unique so that one entry matches. It also needs an entry with
     * id 02, because its fallback uses first, which throws NoSuchElementException when nothing
     * matches.
     */
    val emotions: List<Emotion> by lazy { buildEmotions() }

    // --- sequences, keyed by emotion id ---
    data class SeqFrame(
        val at: Int,
        val openL: Float, val openR: Float,
        val eyeSx: Float, val eyeSy: Float, val eyeY: Float,
        val bodyY: Float, val bodyScale: Float, val bodyRotate: Float,
        val bodyColor: String?,
    )
    /**
     * In every entry below, at starts at 0 and rises strictly. next is set only for 01 and 07,
     * both pointing to 02. hold is true for 14, 21, 34 and 41.
     */
    data class Sequence(val frames: List<SeqFrame>, val next: String?, val hold: Boolean)

    /**
     * Every key here is also an Emotion id. Frames for 13, 14, 21, 33, 34 and 38, and the first
     * frame of 31 and 41, carry -1 in both open fields, outside the 0.10–1.0 range the other
     * frames use.
     */
    val sequences: Map<String, Sequence> by lazy {
        mapOf(
            "01" to Sequence(listOf(
                makeFrame(0, 0.10f, 0.10f, 1f, 1f, +4f, 0f, 1f, 0f, null),
                makeFrame(420, 0.55f, 0.12f, 1f, 1f, +2f, 0f, 1f, 0f, null),
                makeFrame(820, 0.30f, 0.30f, 1f, 1f, +3f, 0f, 1f, 0f, null),
                makeFrame(1400, 1.0f, 1.0f, 1.12f, 1.12f, -2f, 0f, 1f, 0f, null),
                makeFrame(2100, 1.0f, 1.0f, 1f, 1f, 0f, 0f, 1f, 0f, null),
            ), "02", false),
            "07" to Sequence(listOf(
                makeFrame(0, 0.10f, 0.10f, 1f, 1f, 0f, 0f, 1f, 0f, null),
                makeFrame(380, 0.40f, 0.12f, 1f, 1f, 0f, 0f, 1f, 0f, null),
                makeFrame(900, 0.70f, 0.70f, 1f, 1f, +1f, 0f, 1f, 0f, null),
                makeFrame(1600, 1.0f, 1.0f, 1.08f, 1.08f, -1f, 0f, 1f, 0f, null),
            ), "02", false),
            "13" to Sequence(listOf(
                makeFrame(0, -1f, -1f, 0.92f, 0.92f, 0f, 0f, 1f, 0f, null),
                makeFrame(150, -1f, -1f, 1.45f, 1.45f, -4f, -7f, 1.05f, 0f, null),
                makeFrame(420, -1f, -1f, 1.22f, 1.22f, -3f, 0f, 1f, 0f, null),
            ), null, false),
            "14" to Sequence(listOf(
                makeFrame(0, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, "#F3F0EA"),
                makeFrame(1500, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, "#F4D3D0"),
            ), null, true),
            "21" to Sequence(listOf(
                makeFrame(0, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, "#F3F0EA"),
                makeFrame(250, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, "#E4574A"),
            ), null, true),
            "31" to Sequence(listOf(
                makeFrame(0, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, null),
                makeFrame(100, 0.10f, 0.10f, 1f, 1f, 0f, 0f, 1f, 0f, null),    // blink
                makeFrame(280, 1.0f, 1.0f, 1.12f, 1.12f, -2f, -3f, 1f, 0f, null), // widened alert
                makeFrame(700, 1.0f, 1.0f, 1f, 1f, 0f, 0f, 1f, 0f, null),
            ), null, false),
            "33" to Sequence(listOf(
                makeFrame(0, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, null),
                makeFrame(300, -1f, -1f, 1.10f, 1.10f, -5f, -6f, 1f, 0f, null),
                makeFrame(700, -1f, -1f, 1.05f, 1.05f, -4f, -2f, 1f, 0f, null),
                makeFrame(1100, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, null),
            ), null, false),
            "34" to Sequence(listOf(
                makeFrame(0, -1f, -1f, 1f, 1f, 0f, 0f, 1f, -6f, "#E25B5B"),
                makeFrame(170, -1f, -1f, 1f, 1f, 0f, 0f, 1f, -4f, "#F6F3EC"),
                makeFrame(340, -1f, -1f, 1f, 1f, 0f, 0f, 1f, -7f, "#E25B5B"),
                makeFrame(510, -1f, -1f, 1f, 1f, 0f, 0f, 1f, -5f, "#F6F3EC"),
                makeFrame(700, -1f, -1f, 1f, 1f, 0f, 0f, 1f, -6f, "#DE5555"),
            ), null, true),
            "38" to Sequence(listOf(
                makeFrame(0, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, null),
                makeFrame(130, -1f, -1f, 1f, 1f, 0f, 0f, 1f, -6f, null),
                makeFrame(300, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 2f, null),
                makeFrame(470, -1f, -1f, 1f, 1f, 0f, 0f, 1f, -5f, null),
                makeFrame(630, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, null),
                makeFrame(800, -1f, -1f, 1f, 1f, 0f, 0f, 1f, -2f, null),
            ), null, false),
            "41" to Sequence(listOf(
                makeFrame(0, -1f, -1f, 1f, 1f, 0f, 0f, 1f, 0f, null),
                makeFrame(1500, 0.35f, 0.35f, 0.6f, 0.6f, +3f, +4f, 0.97f, 0f, null),
            ), null, true),
        )
    }

    /**
     * A positional shorthand whose parameter order mirrors SeqFrame, so each frame fits on one
     * line. Swapping two Float arguments would still compile.
     */
    private fun makeFrame(
        at: Int, openL: Float, openR: Float,
        eyeSx: Float, eyeSy: Float, eyeY: Float,
        bodyY: Float, bodyScale: Float, bodyRotate: Float,
        bodyColor: String?,
    ) = SeqFrame(at, openL, openR, eyeSx, eyeSy, eyeY, bodyY, bodyScale, bodyRotate, bodyColor)

    /** Emotion by id, falling back to 02. */
    fun emotion(id: String): Emotion = emotions.firstOrNull { it.id == id }
        ?: emotions.first { it.id == "02" }

    // ---------------------------------------------------------------------------
    // builders
    // ---------------------------------------------------------------------------

    private data class EyeSpec(
        val cx: Float,
        val cy: Float,
        val rx: Float,
        val ry: Float,
        val tiltDeg: Float = 0f,
        val crescent: Float = 0f,
        val archBottom: Float = 0f,
    )

    /** Star-petal body shapes, keyed blob / wedge / gem / square. */
    private fun buildStarPetalShapes(): Map<String, BodyShape> {
        /**
         * Samples a closed outline by angle: point i sits at angle i·2π/96, at the radius the
         * lambda returns, measured from (HEAD_C, HEAD_C). For example, i = 24 gives angle π/2,
         * placing the point directly below centre at y = HEAD_C + r, since y grows downward in
         * viewBox coordinates.
         */
        fun samplePolarBody(radiusAt: (Float) -> Float): FloatArray {
            val ring = FloatArray(BODY_POINT_COUNT * 2)
            for (i in 0 until BODY_POINT_COUNT) {
                val a = 2f * Math.PI.toFloat() * i / BODY_POINT_COUNT
                val r = radiusAt(a)
                // Even slots take x and odd slots take y, matching the flat layout noted on
                // BodyShape.ring.
                ring[i * 2] = HEAD_C + cos(a) * r
                ring[i * 2 + 1] = HEAD_C + sin(a) * r
            }
            return ring
        }

        /**
         * Returns the signed angle from b to a, folded into about [-π, π]. Kotlin's % keeps the
         * dividend's sign, so the remainder lies in (-2π, 2π) and one correction is enough. For
         * example, a = 4.5 and b = -1.18 give 5.68, which exceeds π and becomes -0.60.
         */
        fun wrapAngleDiff(a: Float, b: Float): Float {
            var d = (a - b) % (2f * Math.PI.toFloat())
            if (d > Math.PI.toFloat()) d -= 2f * Math.PI.toFloat()
            if (d < -Math.PI.toFloat()) d += 2f * Math.PI.toFloat()
            return d
        }

        /**
         * Builds five lobes: cos(5a - π/2) equals sin(5a), which peaks at π/10 plus multiples of
         * 2π/5. The small sin(a) term fattens the lower half. The radius stays within about 98 to
         * 113.7.
         */
        val blob = samplePolarBody { a ->
            val profile = 0.945f + 0.052f * cos(5f * a - Math.PI.toFloat() / 2f) + 0.018f * sin(a)
            112f * profile
        }
        /**
         * Adds two bumps 0.34 rad wide, centred at -1.96 and -1.18 rad on either side of straight
         * up (-π/2). Straight up, each bump adds about 0.030 and sin(a) subtracts 0.075, giving a
         * radius of about 93, while straight down gives about 102. This leaves a notch between the
         * bumps.
         */
        val upperPetal = samplePolarBody { a ->
            val width = 0.34f
            // wrapAngleDiff matters here: samples run from 0 to 2π, so without it a point at 4.32
            // rad would sit 6.28 away from -1.96 instead of 0. Dividing by width makes the exp
            // term fall to about 0.37 one width from a peak.
            val d0 = wrapAngleDiff(a, -1.96f) / width
            val d1 = wrapAngleDiff(a, -1.18f) / width
            val profile = 0.910f +
                0.110f * exp(-(d0 * d0)) +
                0.110f * exp(-(d1 * d1)) +
                0.075f * sin(a) +
                0.022f * cos(a * 3f)
            104f * profile
        }
        /**
         * cos(4a) makes four lobes pointing right, down, left and up. At a = 0 the profile is
         * 1.009 (radius ≈ 113); at a = π/4 it is 0.773 (radius ≈ 86.6).
         */
        val starLove = samplePolarBody { a ->
            val profile = 0.875f + 0.118f * cos(a * 4f) + 0.016f * cos(a * 8f)
            112f * profile
        }
        /**
         * The curve |x|^3.6 + |y|^3.6 = 109^3.6, written in polar form. At a = 0 this gives 109;
         * at a = π/4 the sum of powers is about 0.574, giving 109 / 0.857 ≈ 127.2.
         */
        val hoveringCore = samplePolarBody { a ->
            val p = 3.6f
            val radius = 109f / (abs(cos(a)).pow(p) + abs(sin(a)).pow(p)).coerceAtLeast(1e-4f).pow(1f / p)
            // Pulls the axes in by 3.2% and pushes the diagonals out by 3.2%, giving about 105.5
            // at a = 0 and about 131.2 at a = π/4.
            radius * (1f - 0.032f * cos(a * 4f))
        }

        /**
         * These four keys must stay, because resolveShape reads them with getValue, which throws
         * on a missing key.
         */
        return mapOf(
            // five-lobed petal
            "blob" to BodyShape(blob, fx = 0f, fy = 2f, sx = 0.98f, sy = 0.98f, eye = 1f),
            // petal with two upper bumps
            "wedge" to BodyShape(upperPetal, fx = 0f, fy = 10f, sx = 0.88f, sy = 0.88f, eye = 0.92f),
            // four-lobed star
            "gem" to BodyShape(starLove, fx = 0f, fy = 0f, sx = 0.88f, sy = 0.88f, eye = 0.96f),
            // rounded square (superellipse)
            "square" to BodyShape(hoveringCore, fx = 0f, fy = 0f, sx = 0.92f, sy = 0.92f, eye = 0.96f),
        )
    }

    /**
     * Traces an ellipse with radii rx and ry around (cx, cy), reshapes one half, then rotates the
     * result by tiltDeg. crescent and archBottom affect only samples with sin(a) > 0, the +y half
     * along the eye's own axis. They are applied before rotation, so they follow the tilt.
     */
    private fun sampleEyeRing(spec: EyeSpec): FloatArray {
        val ring = FloatArray(EYE_POINT_COUNT * 2)
        // Converts degrees to radians once; the cosine and sine are then reused for all 48 points.
        val t = spec.tiltDeg * Math.PI.toFloat() / 180f
        val ct = cos(t)
        val st = sin(t)
        for (i in 0 until EYE_POINT_COUNT) {
            val a = 2f * Math.PI.toFloat() * i / EYE_POINT_COUNT
            val ca = cos(a)
            val sa = sin(a)
            val ex = spec.rx * ca
            var ey = spec.ry * sa
            // At a = π/2 this leaves ey = ry(1 - crescent); for example, crescent 0.85 with ry 13
            // puts that point 1.95 from centre. Toward the sides the 0.35·cos² term shrinks the
            // cut, so the ends stay rounder.
            if (spec.crescent != 0f && sa > 0f) ey -= spec.crescent * spec.ry * sa * (1f - 0.35f * ca * ca)
            // Scales the same half after any crescent cut. For example, archBottom 0.55 with ry 18
            // puts the farthest point at 8.1 instead of 18.
            if (spec.archBottom != 0f && sa > 0f) ey *= (1f - spec.archBottom)
            // A standard 2D rotation of (ex, ey) by t; a positive tilt turns +x toward +y.
            ring[i * 2] = spec.cx + ex * ct - ey * st
            ring[i * 2 + 1] = spec.cy + ex * st + ey * ct
        }
        return ring
    }

    /**
     * Places two rings 56 units apart around HEAD_C: dx and dy move both eyes, while dyL and dyR
     * nudge one eye each. Unless given, the right radii copy the left ones and tiltR mirrors
     * tiltL; crescent and archBottom always apply to both eyes. For example, dx = 10 and dy = -8
     * centre the left eye at (96.27, 104.27) and the right at (152.27, 104.27).
     */
    private fun eyePair(
        dx: Float = 0f,
        dy: Float = 0f,
        rxL: Float = 12f,
        ryL: Float = 19f,
        rxR: Float = rxL,
        ryR: Float = ryL,
        tiltL: Float = 0f,
        tiltR: Float = -tiltL,
        crescent: Float = 0f,
        archBottom: Float = 0f,
        dyL: Float = 0f,
        dyR: Float = 0f,
    ): Array<FloatArray> {
        // The base eye height is 2 units above HEAD_C, before dy and the per-eye offsets are
        // added.
        val cy = HEAD_C - 2f + dy
        // The left ring always comes first, then the right.
        return arrayOf(
            sampleEyeRing(EyeSpec(HEAD_C - 28f + dx, cy + dyL, rxL, ryL, tiltL, crescent, archBottom)),
            sampleEyeRing(EyeSpec(HEAD_C + 28f + dx, cy + dyR, rxR, ryR, tiltR, crescent, archBottom)),
        )
    }

    /**
     * A pair's position in this list is its index. Every Emotion.pool value lies in 0..24,
     * matching these 25 entries, so inserting or reordering a pair changes which pair sits at each
     * of those numbers.
     */
    private fun buildOriginalEyeRings(): List<Array<FloatArray>> = listOf(
        eyePair(rxL = 12.5f, ryL = 20f),
        eyePair(dx = 10f, dy = -8f, rxL = 12f, ryL = 18.5f),
        eyePair(dy = -2f, rxL = 14.5f, ryL = 18f, archBottom = 0.55f),
        eyePair(rxL = 16f, ryL = 22.5f),
        eyePair(dy = 6f, rxL = 14f, ryL = 7.5f),
        eyePair(rxL = 12.5f, ryL = 18f, rxR = 13.5f, ryR = 10.5f, dyL = -2f, dyR = 3f),
        eyePair(dx = -13f, rxL = 12.5f, ryL = 19f),
        eyePair(rxL = 12f, ryL = 16f, tiltL = 14f, tiltR = -14f),
        eyePair(dx = -6f, dy = 2f, rxL = 12.5f, ryL = 18.5f),
        eyePair(dx = 8f, dy = -5f, rxL = 12f, ryL = 17.5f),
        eyePair(dx = -3f, dy = -3f, rxL = 13f, ryL = 18.5f),
        eyePair(rxL = 13f, ryL = 21.5f),
        eyePair(dx = -12f, dy = -9f, rxL = 12f, ryL = 18f),
        eyePair(dy = 3f, rxL = 15f, ryL = 2.6f, crescent = 0.35f),
        eyePair(rxL = 12.5f, ryL = 15f, rxR = 12.5f, ryR = 18.5f, tiltL = -10f, tiltR = 8f, dyL = -3f, dyR = 3f),
        eyePair(dy = 1f, rxL = 14.5f, ryL = 13.5f, crescent = 0.65f),
        eyePair(rxL = 13f, ryL = 11.5f, tiltL = 10f, tiltR = -10f),
        eyePair(dy = -1f, rxL = 15.5f, ryL = 13f, crescent = 0.85f),
        eyePair(dx = 12f, dy = 9f, rxL = 12f, ryL = 18f),
        eyePair(rxL = 14f, ryL = 21f),
        eyePair(dx = 13f, rxL = 12.5f, ryL = 19f),
        eyePair(rxL = 17f, ryL = 24f),
        eyePair(dy = 4f, rxL = 14f, ryL = 3f, tiltL = 6f, tiltR = -6f),
        eyePair(dy = 3f, rxL = 13f, ryL = 11f, tiltL = -16f, tiltR = 16f),
        eyePair(dy = 4f, rxL = 14.5f, ryL = 10f, crescent = 0.7f),
    )

    /**
     * Arguments are positional, following Emotion's field order from id through transition. For
     * example, 33 sets ribbons with confetti 0.95, 30 sets orbit, and 00 sets zzz. blinkMs is null
     * in twelve entries, and poolSpeed is 6 everywhere except 40, which uses 10. The 02 entry must
     * remain, because emotion() falls back to it.
     */
    private fun buildEmotions(): List<Emotion> = listOf(
        // §1 生命节律
        Emotion("00", "睡眠", "life", intArrayOf(13, 22, 4), intArrayOf(6000, 10000), 6f, null, 0.08f, false, +4f, -2f, 0.02f, 1f, "#EEEBE4", true, false, false, 0f, 900),
        Emotion("01", "唤醒", "life", intArrayOf(13), intArrayOf(800, 800), 6f, null, 1f, false, 0f, 0f, 0f, 1f, null, false, false, false, 0f, 320),
        Emotion("02", "待机放空", "life", intArrayOf(0, 8), intArrayOf(9000, 16000), 6f, intArrayOf(6000, 14000), 1f, true, 0f, 0f, 0.01f, 1f, null, false, false, false, 0f, 700),
        Emotion("03", "好奇", "life", intArrayOf(3, 21, 0, 15), intArrayOf(1800, 3200), 6f, intArrayOf(2500, 5500), 1f, false, 0f, 4f, 0.01f, 1f, null, false, false, false, 0f, 420),
        Emotion("04", "发呆", "life", intArrayOf(4, 22, 0), intArrayOf(3500, 6000), 6f, intArrayOf(4000, 8000), 1f, true, 0f, -3f, 0.01f, 1f, null, false, false, false, 0f, 800),
        Emotion("05", "加载苏醒", "life", intArrayOf(0, 8), intArrayOf(6000, 10000), 6f, null, 1f, false, 0f, 0f, 0f, 1f, null, false, false, false, 0f, 480),
        Emotion("06", "休眠", "life", intArrayOf(4, 22, 13), intArrayOf(4000, 8000), 6f, null, 0.4f, false, +6f, -1f, 0.01f, 0.98f, "#EBE8E1", false, false, false, 0f, 1200),
        Emotion("07", "抖动唤醒", "life", intArrayOf(13), intArrayOf(800, 800), 6f, null, 1f, false, 0f, 0f, 0f, 1f, null, false, false, false, 0f, 220),
        // §2 情绪
        Emotion("10", "开心", "emotion", intArrayOf(2, 11, 17, 19), intArrayOf(2500, 4500), 6f, intArrayOf(2500, 5000), 1f, true, -3f, 0f, 0.01f, 1f, "#F6EFE4", false, false, false, 0f, 380),
        Emotion("11", "疑惑", "emotion", intArrayOf(14, 5, 8), intArrayOf(2200, 3800), 6f, intArrayOf(2800, 5500), 1f, false, 0f, -8f, 0.01f, 1f, null, false, false, false, 0f, 420),
        Emotion("12", "失落", "emotion", intArrayOf(4, 13, 22), intArrayOf(4000, 7000), 6f, intArrayOf(4000, 8000), 1f, false, +5f, -4f, 0.01f, 1f, "#EDEAE3", false, false, false, 0f, 820),
        Emotion("13", "惊讶", "emotion", intArrayOf(3, 21), intArrayOf(2500, 4000), 6f, intArrayOf(1800, 3500), 1f, false, -4f, 0f, 0.01f, 1.03f, null, false, false, false, 0f, 180),
        Emotion("14", "害羞", "emotion", intArrayOf(0, 24, 13), intArrayOf(3000, 5500), 6f, intArrayOf(3000, 6000), 1f, false, 0f, +6f, 0.01f, 1f, "#F4D3D0", false, false, false, 0f, 560),
        Emotion("15", "疲惫", "emotion", intArrayOf(4, 22, 13), intArrayOf(4000, 8000), 6f, null, 0.55f, false, +4f, -3f, 0.02f, 1f, "#EFECE5", false, false, false, 0f, 900),
        Emotion("16", "专注", "emotion", intArrayOf(7, 16, 11, 10), intArrayOf(1800, 3200), 6f, intArrayOf(2800, 5500), 1f, false, 0f, 0f, 0f, 1f, null, false, false, false, 0f, 320),
        Emotion("17", "慌张", "emotion", intArrayOf(3, 21), intArrayOf(900, 1800), 6f, intArrayOf(1200, 3000), 1f, false, 0f, 0f, 0.01f, 1f, null, false, false, false, 0f, 200),
        Emotion("18", "无奈", "emotion", intArrayOf(14, 5, 23), intArrayOf(2600, 4500), 6f, intArrayOf(4500, 8000), 1f, false, +2f, +10f, 0.01f, 1f, null, false, false, false, 0f, 560),
        Emotion("19", "满意", "emotion", intArrayOf(15, 8, 2), intArrayOf(3500, 6000), 6f, intArrayOf(3500, 7000), 1f, true, 0f, 0f, 0.01f, 1f, "#F5EFE6", false, false, false, 0f, 580),
        Emotion("20", "困惑", "emotion", intArrayOf(14, 5, 8), intArrayOf(2200, 3800), 6f, intArrayOf(2800, 5500), 1f, false, 0f, -5f, 0.01f, 1f, null, false, false, false, 0f, 480),
        Emotion("21", "生气", "emotion", intArrayOf(7, 16), intArrayOf(2200, 3800), 6f, intArrayOf(3500, 7000), 1f, false, +1f, 0f, 0f, 1f, "#E4574A", false, false, false, 0f, 260),
        // §3 Agent工作
        Emotion("30", "思考中", "agent", intArrayOf(8, 16, 14, 17, 5), intArrayOf(2000, 3600), 6f, intArrayOf(3500, 7000), 1f, false, 0f, -3f, 0.01f, 1f, null, false, true, false, 0f, 480),
        Emotion("31", "接收任务", "agent", intArrayOf(19, 0, 8), intArrayOf(4000, 8000), 6f, null, 1f, false, 0f, 0f, 0.01f, 1f, null, false, false, false, 0f, 220),
        Emotion("32", "处理中忙碌", "agent", intArrayOf(7, 16, 11, 10), intArrayOf(1800, 3200), 6f, intArrayOf(2800, 5500), 1f, false, 0f, 0f, 0.01f, 1f, null, false, false, false, 0f, 360),
        Emotion("33", "任务完成", "agent", intArrayOf(2, 8, 17), intArrayOf(1400, 2600), 6f, intArrayOf(2200, 4500), 1f, false, 0f, 0f, 0f, 1f, null, false, false, true, 0.95f, 240),
        Emotion("34", "出错", "agent", intArrayOf(3, 21), intArrayOf(2000, 3600), 6f, null, 1f, false, 0f, -6f, 0f, 1f, "#E25B5B", false, false, false, 0f, 220),
        Emotion("35", "等待输入", "agent", intArrayOf(10, 1, 19), intArrayOf(2800, 5000), 6f, intArrayOf(3000, 7000), 1f, false, 0f, 0f, 0.01f, 1f, null, false, false, false, 0f, 480),
        Emotion("36", "联网加载", "agent", intArrayOf(0, 8), intArrayOf(6000, 10000), 6f, null, 1f, false, 0f, 0f, 0f, 1f, null, false, false, false, 0f, 380),
        Emotion("37", "复述回忆", "agent", intArrayOf(10, 1, 19), intArrayOf(4000, 8000), 6f, null, 1f, false, 0f, -2f, 0.01f, 1f, null, false, false, false, 0f, 780),
        Emotion("38", "拒绝/受限", "agent", intArrayOf(14, 5, 23), intArrayOf(2600, 4500), 6f, intArrayOf(4500, 8000), 0.6f, false, +2f, -2f, 0f, 1f, "#EFE8E4", false, false, false, 0f, 380),
        Emotion("39", "输出回复", "agent", intArrayOf(15, 9), intArrayOf(4000, 8000), 6f, null, 1f, false, 0f, 0f, 0.01f, 1f, null, false, false, false, 0f, 360),
        Emotion("40", "检索资料", "agent", intArrayOf(15, 9, 3, 20, 12, 18), intArrayOf(1000, 1800), 10f, intArrayOf(1600, 4000), 1f, false, 0f, 0f, 0.01f, 1f, null, false, false, false, 0f, 320),
        Emotion("41", "停止终止", "agent", intArrayOf(13, 22), intArrayOf(6000, 9000), 6f, null, 1f, false, +3f, 0f, 0f, 1f, "#EBE8E2", false, false, false, 0f, 280),
    )
}
