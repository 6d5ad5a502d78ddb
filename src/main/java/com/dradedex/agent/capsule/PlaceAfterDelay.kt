package com.dradedex.agent.capsule

import kotlinx.coroutines.delay

// After a configuration change, wait 300 ms and then place the capsule again.
internal suspend fun CapsuleController.placeAfterDelay() {
    // The delay is cancellable, so a cancelled coroutine never reaches place().
    delay(300)
    place()
}
