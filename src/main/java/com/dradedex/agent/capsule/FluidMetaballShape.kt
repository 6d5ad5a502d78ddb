/*
 * Builds a pill outline whose long top and bottom edges sag inward as the pill grows toward
 * targetWidth. The sag follows sin(progress·π): it is zero at both ends of the growth and deepest
 * midway. Short pills, and a targetWidth no greater than the height (including the default 0), use
 * a plain rounded rectangle. Otherwise a Path of two cubic edges and two half-circle arcs is
 * traced. The right-edge branch traces it in the opposite direction.
 */
package com.dradedex.agent.capsule

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.sin

/**
 * 流体形态：药丸拉长到 [targetWidth] 的过程中，上下边向内收成腰形（按正弦变化，中途最深），
 * 宽度不超过高度时为普通药丸。
 */
internal class FluidMetaballShape(
    private val width: Float,
    private val end: Boolean,
    /** 同 [EdgePill.inset]：四周内缩量 */
    private val inset: Float = 0f,
    /** 腰形形变的满程宽度；不超过高度时直接用普通药丸。 */
    private val targetWidth: Float = 0f,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val pillWidth = if (width > 0f) width.coerceAtMost(size.width) else size.width
        val height = size.height
        val radius = height / 2f - inset
        val left = if (end) size.width - pillWidth else 0f
        val right = left + pillWidth
        // The +2f tolerance keeps nearly circular pills as plain rounded rectangles.
        if (pillWidth <= height + 2f || targetWidth <= height) {
            return Outline.Rounded(
                RoundRect(
                    left + inset,
                    inset,
                    right - inset,
                    height - inset,
                    CornerRadius(radius, radius),
                ),
            )
        }
        // For example, height 56, target 256 and pillWidth 156 give 100 / 200 = 0.5.
        // coerceAtLeast(1f) keeps the divisor from falling below 1.
        val progress = ((pillWidth - height) / (targetWidth - height).coerceAtLeast(1f)).coerceIn(0f, 1f)
        // The dip peaks at 12% of the radius. For example, progress 0.5 gives sin = 1, and with
        // radius 28 the edges dip 3.36 px.
        val sideBulge = sin(progress * Math.PI.toFloat()) * 0.12f * radius
        val shape = Path()
        val top = inset
        val bottom = height - inset
        if (!end) {
            val pillStart = left + inset + radius
            // The straight part runs between the centres of the end caps. The coerce stops pillEnd
            // from crossing pillStart.
            val pillEnd = (right - inset - radius).coerceAtLeast(pillStart)
            shape.moveTo(pillStart, top)
            // Both control points, at 35% and 65% of the segment, sit at the dip depth, which
            // makes the sag symmetric.
            val controlDx = (pillEnd - pillStart) * 0.35f
            val vertical = (pillEnd - pillStart) * 0.65f
            shape.cubicTo(
                pillStart + controlDx,
                top + sideBulge,
                pillStart + vertical,
                top + sideBulge,
                pillEnd,
                top,
            )
            // The right cap starts at the top (−90°) and sweeps +180° through the right side to
            // the bottom. forceMoveTo false joins it to the curve.
            shape.arcTo(Rect(pillEnd - radius, top, pillEnd + radius, bottom), -90f, 180f, false)
            shape.cubicTo(
                pillStart + vertical,
                bottom - sideBulge,
                pillStart + controlDx,
                bottom - sideBulge,
                pillStart,
                bottom,
            )
            // The left cap starts at the bottom (90°) and sweeps back up to the starting point.
            shape.arcTo(Rect(pillStart - radius, top, pillStart + radius, bottom), 90f, 180f, false)
            shape.close()
        } else {
            val pillStart = left + inset + radius
            val pillEnd = (right - inset - radius).coerceAtLeast(pillStart)
            shape.moveTo(pillEnd, top)
            val controlDx = (pillEnd - pillStart) * 0.35f
            val vertical = (pillEnd - pillStart) * 0.65f
            shape.cubicTo(
                pillEnd - controlDx,
                top + sideBulge,
                pillEnd - vertical,
                top + sideBulge,
                pillStart,
                top,
            )
            // This branch sweeps −180°, so the left cap runs counter-clockwise from top to bottom,
            // matching the reversed path direction.
            shape.arcTo(Rect(pillStart - radius, top, pillStart + radius, bottom), -90f, -180f, false)
            shape.cubicTo(
                pillEnd - vertical,
                bottom - sideBulge,
                pillEnd - controlDx,
                bottom - sideBulge,
                pillEnd,
                bottom,
            )
            shape.arcTo(Rect(pillEnd - radius, top, pillEnd + radius, bottom), 90f, -180f, false)
            shape.close()
        }
        // A Generic outline is used because the curved edges cannot be expressed as a RoundRect.
        return Outline.Generic(shape)
    }
}
