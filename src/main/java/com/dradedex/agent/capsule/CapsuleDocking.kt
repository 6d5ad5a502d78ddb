package com.dradedex.agent.capsule

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** Geometry for placing the capsule against an edge of a [DockArea]. */
internal object CapsuleDocking {
    /** Vertical fraction (0..1) → the shape's top edge. */
    fun y(fraction: Float, area: DockArea, h: Int): Int =
        area.top + (fraction.coerceIn(0f, 1f) * range(area, h)).roundToInt()

    /** A top edge → vertical fraction; inverse of [y]. */
    fun fraction(y: Int, area: DockArea, h: Int): Float {
        val r = range(area, h)
        // A zero range (area no taller than the shape) gives 0 instead of dividing by zero.
        return if (r == 0) 0f else ((y - area.top).toFloat() / r).coerceIn(0f, 1f)
    }

    /** Fit a top edge into the usable area. */
    fun fitY(y: Int, area: DockArea, h: Int): Int =
        y.coerceIn(area.top, (area.bottom - h).coerceAtLeast(area.top))

    /** Drag's horizontal rule: the shape stays between the area's edge bounds. */
    fun dragX(x: Int, area: DockArea, w: Int): Int =
        x.coerceIn(area.edgeLeft, (area.edgeRight - w).coerceAtLeast(area.edgeLeft))

    /** Dock position for [side]: flush against that side's boundary. */
    fun dockedX(side: DockSide, area: DockArea, w: Int): Int =
        if (side == DockSide.Left) area.left else area.right - w

    /** Distance from [side]'s screen edge to the area's boundary on that side. */
    fun edgeOffset(side: DockSide, area: DockArea): Int =
        if (side == DockSide.Left) area.left else area.width - area.right

    /**
     * A drag release → the side of the screen's midline the shape's centre is on, and the
     * fraction of its fitted top edge.
     */
    fun release(x: Int, y: Int, w: Int, h: Int, area: DockArea): CapsuleDock {
        // Integer halving: w 101 puts the centre at x + 50.
        val centre = x + w / 2
        // A centre exactly on the midline docks Right.
        val side = if (centre < area.width / 2) DockSide.Left else DockSide.Right
        // y is fitted into the area first, so a release past the bottom maps to fraction 1.
        return CapsuleDock(side, fraction(fitY(y, area, h), area, h))
    }

    /**
     * For example, top 100, bottom 1100 and h 200 give range 800, so fraction 0.5 maps to y 500.
     */
    private fun range(area: DockArea, h: Int): Int = (area.bottom - area.top - h).coerceAtLeast(0)
}
