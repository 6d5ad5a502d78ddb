package com.dradedex.agent.ui.viewer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Pinch/pan/double-tap zoom state: [scale] ≥ 1 and a pan [offset] clamped to the rendered size so
 * content never drifts off-screen.
 */
internal class Zoom {
    var scale by mutableFloatStateOf(1f)
    var offset by mutableStateOf(Offset.Zero)

    /** Apply a gesture [factor] and [pan], re-clamping the offset to the current [size]. */
    fun apply(factor: Float, pan: Offset, size: IntSize) {
        scale = (scale * factor).coerceIn(1f, 5f)
        // Pan limit is half the overflow: scale 2 on a 1000 px wide view allows x in ±500.
        val maxX = (scale - 1f) * size.width / 2
        val maxY = (scale - 1f) * size.height / 2
        offset = Offset(
            (offset.x + pan.x).coerceIn(-maxX, maxX),
            (offset.y + pan.y).coerceIn(-maxY, maxY),
        )
    }

    /** Double-tap: reset to fit, or jump to 2.5× (offset re-clamped to the new scale on next [apply]). */
    fun toggle() {
        scale = if (scale > 1f) 1f else 2.5f
        // At scale 1 the only in-bounds offset is zero, and at 2.5 zero is always in bounds.
        offset = Offset.Zero
    }
}
