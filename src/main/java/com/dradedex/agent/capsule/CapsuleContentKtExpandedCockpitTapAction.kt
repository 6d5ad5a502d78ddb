package com.dradedex.agent.capsule

import com.dradedex.agent.cap.phone.display.PipInput
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that sends a tap at ([fx], [fy]) through [pipInput]. */
internal class CapsuleContentKtExpandedCockpitTapAction(
    val pipInput: PipInput,
    val fx: Float,
    val fy: Float,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // The coordinates are the values captured at construction and are not read again when the
        // coroutine runs.
        pipInput.tap(fx, fy)
    }
}
