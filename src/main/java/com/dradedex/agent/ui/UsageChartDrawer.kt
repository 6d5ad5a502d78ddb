package com.dradedex.agent.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.dradedex.agent.ui.theme.HanaColors

/**
 * Builds the Canvas draw callback that paints the usage chart from the captured values.
 */
internal fun usageChartDrawer(
    size: Float,
    values: List<Int>,
    colors: HanaColors,
    series: List<Long?>,
    color: Long,
    selected: Int?,
): (DrawScope) -> Unit = { drawScope ->
    drawUsageChart(size, values, colors, series, color, selected, drawScope)
}
