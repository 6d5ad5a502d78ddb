package com.dradedex.agent.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/**
 * Stop-or-dispose result for a start/stop effect whose cleanup step does nothing.
 */
class OnStopOrDisposeResult(
    private val scope: LifecycleStartStopEffectScope,
) : LifecycleStopOrDisposeEffectResult {
    // Nothing to release on stop or dispose.
    override fun runStopOrDisposeEffect() {
    }
}
