package com.dradedex.agent.ui.safegate

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** The text to show for a result that let nothing through; none for success or a cancel. */
val BiometricAuthResult.message: String?
    get() = when (this) {
        is BiometricAuthResult.Failed -> message
        is BiometricAuthResult.Unavailable -> message
        is BiometricAuthResult.Success, is BiometricAuthResult.Canceled -> null
    }

/**
 * Runs the gate for a finished slide and waits for its outcome: [BiometricAuthResult.Success] once
 * authorized; [BiometricAuthResult.Canceled] when the slide fell short or the prompt was canceled;
 * [BiometricAuthResult.Failed] carrying the controller's message when it ended in error. The
 * request is built as the slide handler builds it (the risk's label as subtitle). Cancelling the
 * wait resets the gate, which cancels a pending prompt.
 */
suspend fun BiometricSafeGateController.authorize(
    context: Context,
    title: String,
    riskCategory: T3RiskCategory,
    riskDescription: String,
    slideProgress: Float,
): BiometricAuthResult {
    // A gate already verifying or authorized starts no second prompt and reports no new phase.
    if (phase == BiometricGatePhase.AUTHORIZED) lastSuccess?.let { return it }
    if (phase == BiometricGatePhase.VERIFYING_BIOMETRIC) return BiometricAuthResult.Canceled("already_verifying")
    val request = BiometricGateRequest(
        title = title.ifEmpty { "Hana 高危操作授权" },
        subtitle = riskCategory.labelZh,
        description = riskDescription,
        riskCategory = riskCategory,
    )
    return suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { reset() }
        onSlideThresholdReached(
            context = context,
            request = request,
            slideFraction = slideProgress,
            onAuthorized = { if (cont.isActive) cont.resume(it) },
            onPhaseChanged = { phase, message ->
                if (!cont.isActive) return@onSlideThresholdReached
                when (phase) {
                    BiometricGatePhase.SLIDE_LOCKED -> cont.resume(BiometricAuthResult.Canceled())
                    BiometricGatePhase.ERROR -> cont.resume(BiometricAuthResult.Failed(-1, message.orEmpty()))
                    else -> Unit
                }
            },
        )
    }
}
