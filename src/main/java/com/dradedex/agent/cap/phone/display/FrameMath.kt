package com.dradedex.agent.cap.phone.display

import com.dradedex.agent.core.visual.FrameTuning

/** Pixel arithmetic over a display frame: a coarse luma signature, its comparison and a black check. */
object FrameMath {
    /** Signature grid size; small enough to compute on every frame. */
    const val COLS = 16
    const val ROWS = 32

    /** Luma (0..255) under which a pixel counts as black. */
    private const val BLACK_LUMA = 16

    /**
     * The mean luma of each cell of a [COLS]×[ROWS] grid over a [width]×[height] frame, sampled at
     * each cell's centre and its four quarter points. [pixel] gives the ARGB colour at (x, y).
     */
    fun lumaGrid(width: Int, height: Int, pixel: (Int, Int) -> Int): IntArray {
        require(width > 0 && height > 0) { "empty frame" }
        val out = IntArray(COLS * ROWS)
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val x0 = c * width / COLS
            val x1 = ((c + 1) * width / COLS).coerceAtLeast(x0 + 1)
            val y0 = r * height / ROWS
            val y1 = ((r + 1) * height / ROWS).coerceAtLeast(y0 + 1)
            var sum = 0
            var n = 0
            for ((fx, fy) in SAMPLES) {
                val x = (x0 + (x1 - x0) * fx).toInt().coerceIn(0, width - 1)
                val y = (y0 + (y1 - y0) * fy).toInt().coerceIn(0, height - 1)
                sum += luma(pixel(x, y))
                n++
            }
            out[r * COLS + c] = sum / n
        }
        return out
    }

    /**
     * Whether two signatures show a visible change: more than [FrameTuning.FRAME_VISIBLE] of the
     * cells moved by more than [FrameTuning.CELL_DELTA]. A missing signature differs from a present
     * one; two missing ones do not differ.
     */
    fun differs(a: IntArray?, b: IntArray?): Boolean {
        if (a == null || b == null) return (a == null) != (b == null)
        if (a.size != b.size) return true
        if (a.isEmpty()) return false
        var changed = 0
        for (i in a.indices) if (kotlin.math.abs(a[i] - b[i]) > FrameTuning.CELL_DELTA) changed++
        return changed.toDouble() / a.size > FrameTuning.FRAME_VISIBLE
    }

    /** Whether every sampled point of the frame is black (a blank or secure surface). */
    fun isBlack(width: Int, height: Int, pixel: (Int, Int) -> Int): Boolean =
        lumaGrid(width, height, pixel).all { it < BLACK_LUMA }

    private val SAMPLES = listOf(0.5f to 0.5f, 0.25f to 0.25f, 0.75f to 0.25f, 0.25f to 0.75f, 0.75f to 0.75f)

    /** Rec. 601 weights in integers: 0.299 R + 0.587 G + 0.114 B. */
    private fun luma(p: Int): Int = ((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
}
