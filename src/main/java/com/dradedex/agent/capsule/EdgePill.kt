/*
 * A Compose Shape that draws a rounded-rectangle pill flush with the left or right edge of its
 * bounds. The pill's width is clamped to the window, and inset shrinks it on every side.
 */
package com.dradedex.agent.capsule

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * 边缘形态：贴在窗口左侧或右侧（[end]）的药丸，长轴 [width]。
 */
internal class EdgePill(
    /** 形状长轴 px；0 = 充满全窗 */
    private val width: Float,
    private val end: Boolean,
    /** 药丸四周的内缩量 */
    private val inset: Float = 0f,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // 绘制宽不超过窗宽
        val pillWidth = if (width > 0f) width.coerceAtMost(size.width) else size.width
        // A right-aligned pill starts at size.width − pillWidth. For example, a 400 px window with
        // width 120 gives start 280.
        val start = if (end) size.width - pillWidth else 0f
        // Half the height minus inset makes both ends full semicircles. For example, height 56 and
        // inset 4 give a radius of 24 on a 48 px inner height.
        val radius = size.height / 2 - inset
        return Outline.Rounded(
            RoundRect(
                start + inset,
                inset,
                start + pillWidth - inset,
                size.height - inset,
                CornerRadius(radius, radius),
            ),
        )
    }
}
