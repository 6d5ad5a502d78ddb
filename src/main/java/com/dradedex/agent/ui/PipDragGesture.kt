package com.dradedex.agent.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Touch anywhere on the PiP and drag, even on the buttons: a drag past
 *  touch-slop moves the window (and cancels the pending settle); a
 *  motionless press leaves the event unconsumed for the button. While
 *  touch pass-through is on, only a press within screenInsetPx of the
 *  edge starts a drag. */
class PipDragGesture(
    private val screenInsetPx: Float,
    private val tracker: VelocityTracker,
    private val currentTouchPass: State<Boolean>,
    private val free: MutableState<Offset?>,
    private val currentBounds: State<PipPhysics.Bounds>,
    private val corner: MutableState<PipPhysics.Corner>,
    private val settle: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val motionOff: State<Boolean>,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // requireUnconsumed = false lets a press that a button already took still be tracked here.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Ranges are inclusive, so a press exactly screenInsetPx from an edge counts as interior
        // and is left alone.
        if (currentTouchPass.value &&
            down.position.x in
                screenInsetPx..(size.width - screenInsetPx) &&
            down.position.y in
                screenInsetPx..(size.height - screenInsetPx)
        ) return
        // The window starts from its last dragged offset, or else from its current corner.
        var origin =
            (free.value ?: currentBounds.value.position(corner.value)
                .let { (x, y) -> Offset(x, y) })
        var acc = androidx.compose.ui.geometry.Offset.Zero
        var dragging = false
        tracker.resetTracking()
        // Samples add the window origin to the finger position, so velocity is measured in the
        // same space as free.
        tracker.addPosition(
            down.uptimeMillis, Offset(origin.x, origin.y) + down.position
        )
        while (true) {
            val event = awaitPointerEvent()
            val change =
                event.changes.firstOrNull { it.id == down.id }
                    ?: break
            // Stop if the finger lifts or another handler consumed the change.
            if (!change.pressed || change.isConsumed) break
            acc += change.positionChange()
            // With touchSlop 8, an accumulated (6, 6) moves about 8.49 and starts the drag.
            if (!dragging && acc.getDistance() > viewConfiguration.touchSlop) {
                dragging = true
                settle.value?.cancel()
            }
            if (dragging) {
                // Consume only once dragging, so a motionless press still reaches the button.
                change.consume()
                free.value = origin + acc
                tracker.addPosition(
                    change.uptimeMillis, origin + down.position + acc
                )
            }
        }
        // Pointer lifted or lost: fling the window from its release velocity.
        if (dragging) {
            val v = tracker.calculateVelocity()
            // scope is the coroutine scope; the pointer scope is this function's receiver.
            AgentPip.pipWindowRelease(
                free, currentBounds, scope, settle, corner, motionOff, v.x, v.y
            )
        }
    }
}
