package com.dradedex.agent.capsule

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.dradedex.agent.cap.phone.display.PipInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 펼친 콕핏 화면의 터치 제스처 하나를 처리한다.
 *
 *  - 터치 슬롭을 넘지 않으면 탭으로 보고 탭 위치(0..1 정규화 좌표)로 텔레포트한다.
 *  - 왼쪽 가장자리(폭의 15% 이내)에서 시작한 오른쪽 수평 스와이프는 별도 스와이프 동작으로 처리한다.
 *  - 그 외 이동은 샘플링한 궤적과 제스처 시간으로 재생한다.
 */
internal suspend fun AwaitPointerEventScope.handleTouch(
    onTeleportTouch: (() -> Unit)?,
    scope: CoroutineScope,
    pipInput: PipInput,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val startX = down.position.x
    val startY = down.position.y
    val startT = down.uptimeMillis
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    // A zero-sized area would divide by zero when positions are normalized, so the gesture is
    // dropped without any action.
    if (w <= 0f || h <= 0f) return

    val points = mutableListOf<Pair<Float, Float>>()
    points += (startX / w).coerceIn(0f, 1f) to (startY / h).coerceIn(0f, 1f)

    // endX/endY/endT는 마지막으로 기록한 샘플의 위치와 시각 (손을 뗀 경우 endT는 업 이벤트 시각)
    var endX = startX
    var endY = startY
    var endT = startT
    var moved = false
    while (true) {
        val event = awaitPointerEvent()
        // If the down pointer no longer appears in the event, tracking ends, and endT keeps the
        // time of the last recorded sample.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            endT = change.uptimeMillis
            break
        }
        val x = change.position.x
        val y = change.position.y
        val totalDx = x - startX
        val totalDy = y - startY
        val distance = sqrt(totalDx * totalDx + totalDy * totalDy)
        // Once the slop is crossed, moved stays true even if the finger returns near the start.
        if (distance > viewConfiguration.touchSlop) {
            moved = true
        }
        if (moved) {
            change.consume() // Compose 기본 제스처와 간섭 차단
            val t = change.uptimeMillis
            // Distance is measured from the start, so after 10 px every move is recorded; before
            // that, samples are spaced at least 16 ms apart.
            if ((t - endT) >= 16L || distance > 10f) {
                points += (x / w).coerceIn(0f, 1f) to
                    (y / h).coerceIn(0f, 1f)
                endX = x
                endY = y
                endT = t
            }
        }
    }

    // Very short gestures are stretched to 30 ms. For example, a 12 ms gesture replays over 30 ms.
    val gestureDurationMs = max(30L, endT - startT)
    val endPoint = (endX / w).coerceIn(0f, 1f) to (endY / h).coerceIn(0f, 1f)
    if (points.lastOrNull() != endPoint) points += endPoint

    if (!moved) {
        // 단순 탭: 다운 이벤트를 소비하고 탭 위치로 텔레포트
        down.consume()
        val tapUx = (startX / w).coerceIn(0f, 1f)
        val tapUy = (startY / h).coerceIn(0f, 1f)
        onTeleportTouch?.invoke()
        scope.launch { teleportAt(pipInput, tapUx, tapUy) }
    } else {
        // 스와이프: 왼쪽 가장자리에서 시작한 오른쪽 수평 스와이프인지 판정
        val dx = endX - startX
        val dy = endY - startY
        val edge = startX / w <= 0.15f
        // For example, dx = 40 and dy = 30 passes, because 40 > 36.
        val horizontalRight = dx > 25f && dx > abs(dy) * 1.2f

        onTeleportTouch?.invoke()
        if (edge && horizontalRight) {
            scope.launch { dismissSwipe(pipInput) }
        } else {
            scope.launch { replayTrail(pipInput, points, gestureDurationMs) }
        }
    }
}
