package com.dradedex.agent.capsule

import com.dradedex.agent.cap.phone.display.PipInput
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that sends a swipe along [points] lasting [durationMs] through [pipInput]. */
internal class CapsuleContentKtExpandedCockpitSwipeAction(
    val pipInput: PipInput,
    val points: List<Pair<Float, Float>>,
    val durationMs: Long,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // This body finishes only when swipe returns. Points and durationMs are the values
        // captured at construction.
        pipInput.swipe(points, durationMs)
    }
}
