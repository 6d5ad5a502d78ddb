/*
 * Handles a slide reaching its threshold: it finishes the slide animation, builds a
 * BiometricGateRequest from the risk details, and hands it to the controller. The controller
 * reports each phase through a callback that writes the phase and message into the caller's
 * Compose states.
 */
package com.dradedex.agent.ui.safegate

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun slideThresholdReached(
    dragOffset: Animatable<Float, AnimationVector1D>,
    maxDragPx: Float,
    title: String,
    riskCategory: T3RiskCategory,
    riskDescription: String,
    controller: BiometricSafeGateController,
    context: Context,
    fraction: Float,
    onAuthorized: (BiometricAuthResult.Success) -> Unit,
    scope: CoroutineScope,
    phaseState: MutableState<BiometricGatePhase>,
    statusMessageState: MutableState<String>
) {
    // Runs the handle to the end of the track in 100 ms and suspends until then, so the controller
    // is notified only after the animation.
    dragOffset.animateTo(
        targetValue = maxDragPx,
        animationSpec = tween(
            durationMillis = 100
        )
    )

    // An empty title falls back to a fixed default, and the subtitle is the category's Chinese
    // label.
    val request = BiometricGateRequest(
        title = title.ifEmpty { "Hana 高危操作授权" },
        subtitle = riskCategory.labelZh,
        description = riskDescription,
        riskCategory = riskCategory
    )

    controller.onSlideThresholdReached(
        context = context,
        request = request,
        slideFraction = fraction,
        onAuthorized = onAuthorized,
        onPhaseChanged = { phase, message ->
            setBiometricPhase(phaseState, phase)
            setStatusMessage(statusMessageState, message.orEmpty())
            if (phase == BiometricGatePhase.SLIDE_LOCKED || phase == BiometricGatePhase.ERROR) {
                // The callback is not a suspend function, so the return animation is launched in
                // the scope instead of awaited; only SLIDE_LOCKED and ERROR pull the handle back.
                scope.launch { animateDragBack(dragOffset) }
            }
        }
    )
}

/**
 * Writing through the MutableState lets Compose readers of the phase recompose.
 */
private fun setBiometricPhase(state: MutableState<BiometricGatePhase>, value: BiometricGatePhase) {
    state.value = value
}

private fun setStatusMessage(state: MutableState<String>, value: String) {
    state.value = value
}
