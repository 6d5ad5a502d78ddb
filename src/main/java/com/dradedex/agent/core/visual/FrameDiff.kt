/*
 * Compares two luma grids cell by cell and returns the share of changed cells, for the whole grid
 * and, if a four-value roi is given, inside that region. A missing grid or grids of different
 * shape give null.
 */
package com.dradedex.agent.core.visual

import kotlin.math.abs

/**
 * 프레임 비교.
 * roi 는 0..1000 스케일 [left,top,right,bottom].
 */
object FrameDiff {

    fun compare(before: FrameGrid?, after: FrameGrid?, roi: List<Int>? = null): FrameChange? {
        if (before == null || after == null) return null
        if (before.cols != after.cols || before.rows != after.rows) return null
        val cols = before.cols; val rows = before.rows
        var roiL = 0; var roiT = 0; var roiR = 0; var roiB = 0; var hasRoi = false
        if (roi != null && roi.size == 4) {
            hasRoi = true
            // Edges round outward: with 24 columns, roi left 500 gives 11.5 and so cell 11, and
            // right 600 gives 14.9 and so cell 14. Right and bottom are never below left and top.
            roiL = ((roi[0] * cols / 1000.0) - 0.5).toInt().coerceIn(0, cols - 1)
            roiT = ((roi[1] * rows / 1000.0) - 0.5).toInt().coerceIn(0, rows - 1)
            roiR = ((roi[2] * cols / 1000.0) + 0.5).toInt().coerceIn(roiL, cols - 1)
            roiB = ((roi[3] * rows / 1000.0) + 0.5).toInt().coerceIn(roiT, rows - 1)
        }
        var whole = 0
        var region = 0
        var regionN = 0
        for (r in 0 until rows) for (c in 0 until cols) {
            // A difference of exactly CELL_DELTA does not count as changed.
            val changed = abs(before.luma[r * cols + c] - after.luma[r * cols + c]) > FrameTuning.CELL_DELTA
            if (changed) whole++
            if (hasRoi && c in roiL..roiR && r in roiT..roiB) {
                regionN++
                if (changed) region++
            }
        }
        return FrameChange(
            whole.toDouble() / (rows * cols),
            if (hasRoi) region.toDouble() / regionN.coerceAtLeast(1) else null,
        )
    }
}
