package com.dradedex.agent.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.dradedex.agent.cap.phone.display.PipInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/** PiP 창의 터치 처리기.
 *
 *  - **탭** → 누른 자리로 순간 이동.
 *  - **왼쪽 가장자리에서 시작한 오른쪽 수평 스와이프** → 뒤로 가기.
 *  - **그 밖의 드래그** → 샘플한 궤적과 지속 시간을 넘긴다.
 *
 *  어느 경우든 동작을 시작하기 전에 [onTeleportTouch]를 부른다.
 */
internal suspend fun AwaitPointerEventScope.handlePipTouch(
    onTeleportTouch: () -> Unit,
    scope: CoroutineScope,
    pipInput: PipInput,
) {
    // requireUnconsumed = false lets a touch start here even if another handler already consumed
    // the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    val startX = down.position.x
    val startY = down.position.y
    var last = down.uptimeMillis

    // 입력 영역 크기 — 좌표를 0..1로 정규화하는 데 쓴다.
    val widthPx = size.width.toFloat()
    val heightPx = size.height.toFloat()
    // A zero-sized area would divide by zero during normalization, so the touch is dropped before
    // any callback.
    if (widthPx <= 0f || heightPx <= 0f) return

    val path = mutableListOf(
        (startX / widthPx).coerceIn(0f, 1f) to (startY / heightPx).coerceIn(0f, 1f),
    )
    var dragged = false
    var prevX = startX
    var prevY = startY
    val gestureStart = last

    loop@ while (true) {
        val event = awaitPointerEvent()
        // 처음 누른 포인터가 이벤트에 없으면 제스처를 끝낸다.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break@loop
        if (change.pressed) {
            val cx = change.position.x
            val cy = change.position.y
            val offX = cx - startX
            val offY = cy - startY
            val dist = sqrt(offX * offX + offY * offY)
            // Slop is measured from the down point and, once crossed, dragged never resets.
            if (!dragged && dist > viewConfiguration.touchSlop) dragged = true
            if (dragged) {
                change.consume()
                val now = change.uptimeMillis
                // 16ms 이상 지났거나 시작점에서 10px 넘게 떨어졌을 때만 샘플을 남긴다.
                if (now - last >= 16L || dist > 10f) {
                    path += (cx / widthPx).coerceIn(0f, 1f) to (cy / heightPx).coerceIn(0f, 1f)
                    last = now
                    prevX = cx
                    prevY = cy
                }
            }
        } else {
            // 손가락 올라감.
            last = change.uptimeMillis
            // The lift time counts toward dwell, so holding still before release lengthens it.
            break@loop
        }
    }
    // 제스처 지속 시간, 최소 30ms.
    val dwell = max(30L, last - gestureStart)
    // 마지막 샘플 위치로 경로를 끝맺는다.
    val stopX = (prevX / widthPx).coerceIn(0f, 1f)
    val stopY = (prevY / heightPx).coerceIn(0f, 1f)
    // The path ends at the last sampled point, not the lift point, and is not duplicated.
    if (path.lastOrNull() != (stopX to stopY)) path += stopX to stopY

    if (!dragged) {
        // 탭 → 누른 자리로 순간 이동.
        down.consume()
        val fx = (startX / widthPx).coerceIn(0f, 1f)
        val fy = (startY / heightPx).coerceIn(0f, 1f)
        onTeleportTouch()
        scope.launch { PipTapAction(pipInput, fx, fy)() }
        return
    }

    // 왼쪽 15% 안에서 시작해 오른쪽으로 30px 넘게, 세로 이동의 1.2배 넘게 민 스와이프 → 뒤로 가기.
    val dx = prevX - startX
    val dy = prevY - startY
    val startFx = (startX / widthPx).coerceIn(0f, 1f)
    // For a 400px width, the start must be within 60px; dx 50, dy 40 passes because 50 > 48.
    if (startFx <= 0.15f && dx > 30f && abs(dx) > abs(dy) * 1.2f) {
        onTeleportTouch()
        scope.launch { backPip(pipInput) }
        return
    }

    onTeleportTouch()

    scope.launch { PipSwipeAction(pipInput, path, dwell)() }
}
