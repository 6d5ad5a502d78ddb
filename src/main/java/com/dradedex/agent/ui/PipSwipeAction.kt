/*
 * Stores one path and duration, and sends both unchanged as a PiP swipe on every invocation.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.cap.phone.display.PipInput

class PipSwipeAction(
    private val pipInput: PipInput,
    private val points: List<Pair<Float, Float>>,
    private val durationMs: Long,
) {
    suspend operator fun invoke() {
        pipInput.swipe(points, durationMs)
    }
}
