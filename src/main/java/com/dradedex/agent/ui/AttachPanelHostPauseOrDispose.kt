package com.dradedex.agent.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Returned from a resume-pause effect. Its hook runs on both pause and disposal.
 */
internal class AttachPanelHostPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // The attach panel host has nothing to release on pause or dispose.
    }
}
