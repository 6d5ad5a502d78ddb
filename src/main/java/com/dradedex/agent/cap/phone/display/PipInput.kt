package com.dradedex.agent.cap.phone.display

import kotlin.math.roundToInt

/**
 * Input dispatch for a display, driven by normalised coordinates.
 *
 * Coordinates use a fraction encoding (`[0..1]`) rather than pixels; each fraction is resolved
 * against the target display's size with [toPixelX] / [toPixelY].
 */
interface PipInput {
    /** Tap at the given normalised screen fraction ([fx], [fy] in `[0..1]`, left/top origin). */
    suspend fun tap(fx: Float, fy: Float)

    /** Swipe through normalised points (each `[0..1]`) over [durationMs]. */
    suspend fun swipe(points: List<Pair<Float, Float>>, durationMs: Long)

    suspend fun back()

    /**
     * Example: fx 0.5 on a 1080-wide display gives 540, and fx 1.0 gives 1080, which is clamped to
     * the last pixel, 1079. A width or height of 0 or less always yields 0.
     */
    companion object {
        const val TAG = "PipInput"

        /** Convert a normalised `[0..1]` x to an integer px on a [width]-wide display, clamped. */
        fun toPixelX(fx: Float, width: Int): Int =
            if (width <= 0) 0 else (fx.coerceIn(0f, 1f) * width).roundToInt().coerceIn(0, width - 1)

        /** Convert a normalised `[0..1]` y to an integer px on a [height]-tall display, clamped. */
        fun toPixelY(fy: Float, height: Int): Int =
            if (height <= 0) 0 else (fy.coerceIn(0f, 1f) * height).roundToInt().coerceIn(0, height - 1)
    }
}
