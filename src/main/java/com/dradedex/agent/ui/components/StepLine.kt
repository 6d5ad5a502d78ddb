package com.dradedex.agent.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaTheme

// 상태별 마커 색 — Done 은 회색, 나머지는 진한 색.
private fun StepState.color(c: HanaColors): Color = when (this) {
    StepState.Done -> c.ink3
    StepState.Current -> c.accent
    StepState.Paused -> c.warnSolid
    StepState.Failed -> c.bad
}

// 상태별 후광 색 — Done 은 후광 없음, 나머지는 연한 색.
private fun StepState.halo(c: HanaColors): Color? = when (this) {
    StepState.Done -> null
    StepState.Current -> c.accentSoft
    StepState.Paused -> c.warnSoft
    StepState.Failed -> c.badSoft
}

/**
 * 세로 타임라인 한 칸.
 *
 * 왼쪽에 고정 너비의 거터(줄기와 상태 마커)를, 오른쪽에 content 슬롯을 둔다. 마커와 줄기는
 * [drawBehind] 로 그리므로 거터 안에 머문다.
 *
 * @param state 이 칸의 상태. 마커 색·후광을 결정.
 * @param isFirst 첫 칸이면 줄기가 마커에서 시작한다(마커 위쪽 구간을 그리지 않음).
 * @param isLast 마지막 칸이면 줄기가 마커에서 끝난다(마커 아래쪽 구간을 그리지 않음).
 * @param dotTop 거터 상단에서 마커 중심까지의 세로 오프셋.
 */
@Composable
fun StepItem(
    state: StepState,
    isFirst: Boolean,
    isLast: Boolean,
    modifier: Modifier = Modifier,
    dotTop: Dp = 14.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = HanaTheme.colors

    // Min intrinsic height makes the row as tall as the content Column, so the gutter's
    // fillMaxHeight matches the content instead of the full height the parent allows.
    Row(modifier = modifier.height(IntrinsicSize.Min)) {
        // 거터: 줄기/마커만 그린다. 높이는 형제 Column 의 높이를 따른다.
        Box(
            modifier = Modifier
                .width(GutterWidth)
                .fillMaxHeight()
                .drawBehind {
                    val cx = size.width / 2
                    val dotY = dotTop.toPx()
                    // On a first or last step the line stops at the marker centre; a single step
                    // (both flags set) draws a zero-length line, so only the marker shows.
                    val targetTop = if (isFirst) dotY else 0f
                    val targetBottom = if (isLast) dotY else size.height
                    // The line is drawn first so the halo and marker cover it at the marker.
                    drawLine(colors.hair, Offset(cx, targetTop), Offset(cx, targetBottom), strokeWidth = 1.5.dp.toPx())
                    // Done 이 아니면 마커 뒤에 후광을 먼저 그린다.
                    state.halo(colors)?.let { drawCircle(it, radius = 7.dp.toPx(), center = Offset(cx, dotY)) }
                    drawCircle(state.color(colors), radius = 4.dp.toPx(), center = Offset(cx, dotY))
                }
        )
        Column(modifier = Modifier.weight(1f)) {
            content()
        }
    }
}

/**
 * 20dp leaves 3dp on each side of the 14dp halo, with the line centred at 10dp.
 */
private val GutterWidth: Dp = 20.dp
