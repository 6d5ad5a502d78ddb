package com.dradedex.agent.capsule

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

private const val GRID = 16

/** Two frames count as the same when their size matches and a 16×16 grid of sampled pixels is equal. */
fun sameFrame(a: Bitmap, b: Bitmap): Boolean {
    if (a === b) return true
    if (a.width != b.width || a.height != b.height) return false
    if (a.isRecycled || b.isRecycled) return false
    for (i in 0 until GRID) for (j in 0 until GRID) {
        val x = (a.width - 1) * i / (GRID - 1)
        val y = (a.height - 1) * j / (GRID - 1)
        if (a.getPixel(x, y) != b.getPixel(x, y)) return false
    }
    return true
}

/** The preview frames with repeats dropped by [same]. */
fun Flow<Bitmap>.previewFrames(same: (Bitmap, Bitmap) -> Boolean): Flow<Bitmap> = distinctUntilChanged(same)
