package com.dradedex.agent.capsule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Waits until the wall-clock time [t] and then bumps the controller's tick counter. */
internal fun CapsuleController.scheduleTick(scope: CoroutineScope, t: Long): Job = scope.launch {
    // A time already past gives zero delay, so the tick comes at once.
    delay((t - System.currentTimeMillis()).coerceAtLeast(0L))
    ticks.value = ticks.value + 1
}
