package com.dradedex.agent.core.cap.phone

import kotlin.math.abs

/** The geometry of a wheel picker: a column of labelled items, evenly spaced, inside its container. */
object WheelMath {
    /** One visible item of a candidate wheel: its label and center in pixels. */
    data class Item(val label: String, val centerX: Int, val centerY: Int)

    /**
     * Whether [items] (top to bottom) look like a wheel inside a container spanning [left]..[right]:
     * at least three, stacked in one column (centers within a quarter of the width of each other)
     * and evenly spaced (every gap within a third of the median gap).
     */
    fun looksLikeWheel(items: List<Item>, left: Int, right: Int): Boolean {
        if (items.size < 3) return false
        val width = (right - left).coerceAtLeast(1)
        if (items.any { it.centerX < left || it.centerX > right }) return false
        val xs = items.map { it.centerX }
        if (xs.max() - xs.min() > width / 4) return false
        val gaps = items.zipWithNext { a, b -> b.centerY - a.centerY }
        if (gaps.any { it <= 0 }) return false
        val median = gaps.sorted()[gaps.size / 2]
        return gaps.all { abs(it - median) * 3 <= median }
    }
}
