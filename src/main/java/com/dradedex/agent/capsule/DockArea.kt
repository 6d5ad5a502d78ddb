/*
 * Computes the rectangle in which the live panel may dock vertically, plus the two outer edge
 * lines used for snapping to a side. of subtracts the system insets, and the margin or gap, from
 * the area, then adds room back on every side, so room widens the box. above later lowers only the
 * bottom edge.
 */
package com.dradedex.agent.capsule

import com.dradedex.agent.cap.phone.a11y.OverlayArea

/** 存活操作板垂直停靠的可用区（操作区 − px 边距，ime 非空时底边再让出键盘），纯算法可测。 */
internal data class DockArea(
    val width: Int,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val edgeLeft: Int,
    val edgeRight: Int,
) {
    /** 键盘出现时把可停靠区的底边限制到键盘之上，且不低于顶边，避免坍缩。 */
    fun above(imeTop: Int?, gap: Int, room: Int): DockArea =
        if (imeTop != null) copy(bottom = minOf(bottom, imeTop - gap + room).coerceAtLeast(top)) else this

    /**
     * For example, insetLeft 0, margin 24 and room 8 give left −16 (0 + 24 − 8 in the formula
     * below would be 16, so left = 16). In above, bottom 2000, imeTop 1500, gap 16 and room 8 give
     * min(2000, 1492) = 1492.
     */
    companion object {
        /** 从有效操作区 + 边距 + 收盒余量推导可用区与贴边线；bottom/right 只让出系统栏，键盘由 above 决定。 */
        fun of(area: OverlayArea, margin: Int, gap: Int, room: Int) =
            DockArea(
                width = area.width,
                left = area.insetLeft + margin - room,
                top = area.insetTop + gap - room,
                right = area.width - area.insetRight - margin + room,
                bottom = area.height - area.insetBottom - gap + room,
                edgeLeft = area.insetLeft - room,
                edgeRight = area.width - area.insetRight + room,
            )
    }
}
