package com.dradedex.agent.capsule

import kotlin.math.roundToInt

/**
 * Geometry of the expanded card: it stays horizontally centred and the user drags it up and down.
 * Its position is kept as a fraction of the free travel in the keyboard-free area, so it survives
 * size changes and restarts.
 */
internal object CardDocking {
    /** Share of the screen height the card's content may take at most. */
    private const val MAX_SHARE = 0.6f

    /**
     * Tallest the card's content may be: [MAX_SHARE] of the screen, and never more than the area
     * less the shadow [room] on both sides.
     */
    fun maxHeight(screenHeight: Int, area: DockArea, room: Int): Int =
        minOf((screenHeight * MAX_SHARE).roundToInt(), area.bottom - area.top - room * 2).coerceAtLeast(0)

    /** The card's top for [fraction] of the free travel in [base], fitted into [area] for a window of height [h]. */
    fun y(fraction: Float, base: DockArea, area: DockArea, full: Int, h: Int): Int =
        fit(base.top + (fraction.coerceIn(0f, 1f) * range(base, full)).roundToInt(), area, h)

    /** The card's top while dragging: the start plus the finger's travel, kept inside [bounds] ([base] is the keyboard-free area the fraction refers to). */
    fun dragY(startY: Int, dy: Float, base: DockArea, bounds: DockArea, full: Int, h: Int): Int =
        fit(startY + dy.roundToInt(), bounds, h)

    /** A released top edge as a fraction of the free travel in [base]; 0 when the card fills it. */
    fun release(y: Int, base: DockArea, full: Int): Float {
        val r = range(base, full)
        return if (r == 0) 0f else ((y - base.top).toFloat() / r).coerceIn(0f, 1f)
    }

    private fun fit(y: Int, area: DockArea, h: Int): Int =
        y.coerceIn(area.top, (area.bottom - h).coerceAtLeast(area.top))

    private fun range(area: DockArea, h: Int): Int = (area.bottom - area.top - h).coerceAtLeast(0)
}
