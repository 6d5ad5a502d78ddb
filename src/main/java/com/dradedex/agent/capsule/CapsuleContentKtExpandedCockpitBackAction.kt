package com.dradedex.agent.capsule

import com.dradedex.agent.cap.phone.display.PipInput
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that sends a back press through [pipInput]. */
internal class CapsuleContentKtExpandedCockpitBackAction(
    val pipInput: PipInput,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // This body ends only when the suspending back() call returns.
        pipInput.back()
    }
}
