/*
 * Drives one slide-to-confirm gate. A slide reported below 85% cancels any pending prompt and
 * relocks the gate. A full slide starts the authenticator, or authorizes at once when no biometric
 * is usable and the fallback policy allows it. Results arrive through the authenticator callback
 * in handleResult, which checks the returned nonce against the request's challenge before
 * authorizing. phase, lastSuccess and lastErrorMessage are readable state; activeCancellation
 * holds the pending prompt so that reject and reset can cancel it, and each transition fires a
 * haptic and, outside reset and reject, onPhaseChanged.
 */
package com.dradedex.agent.ui.safegate

import android.content.Context
import android.os.CancellationSignal

/**
 * UI 层生物安全门控制器。
 *
 * 收口所有生物状态机、CancellationSignal 生命周期与 Haptics 触发；
 * 通过 [onSlideThresholdReached] / [reject] / [reset] 交互。
 */
class BiometricSafeGateController(
  private val authenticator: BiometricAuthenticator = AndroidBiometricAuthenticator,
  private val fallbackPolicy: BiometricFallbackPolicy = BiometricFallbackPolicy.REQUIRE_DEVICE_AUTH
) {

  /**
   * Readable from outside but set only here; it starts locked.
   */
  var phase: BiometricGatePhase = BiometricGatePhase.SLIDE_LOCKED
    private set

  /**
   * Not cleared by reset or reject, so it can still hold an earlier success after the gate
   * relocks.
   */
  var lastSuccess: BiometricAuthResult.Success? = null
    private set

  /**
   * Cleared on success, reset and reject.
   */
  var lastErrorMessage: String? = null
    private set

  /**
   * Non-null only while a prompt started here is pending.
   */
  private var activeCancellation: CancellationSignal? = null

  /** 滑动比例达到 [SLIDE_AUTH_THRESHOLD]（85%）时触发生物验证。 */
  fun onSlideThresholdReached(
    context: Context,
    request: BiometricGateRequest,
    slideFraction: Float,
    onAuthorized: (BiometricAuthResult.Success) -> Unit,
    onPhaseChanged: (BiometricGatePhase, String?) -> Unit = { _, _ -> }
  ) {
    // A fraction such as 0.6 counts as an early release. runCatching keeps a throwing cancel from
    // stopping the relock.
    if (slideFraction < SLIDE_AUTH_THRESHOLD) {
      runCatching { activeCancellation?.cancel() }
      activeCancellation = null
      SafeGateHaptics.triggerElasticSnap(context)
      phase = BiometricGatePhase.SLIDE_LOCKED
      onPhaseChanged(phase, null)
      return
    }
    // Repeated full-slide reports start no second prompt. ERROR and REJECTED fall through, so a
    // new slide retries.
    if (phase == BiometricGatePhase.VERIFYING_BIOMETRIC || phase == BiometricGatePhase.AUTHORIZED) return

    SafeGateHaptics.triggerGateWarning(context)

    val availability = authenticator.checkAvailability(context)
    when (availability) {
      BiometricAvailability.NONE_ENROLLED,
      BiometricAvailability.NO_HARDWARE,
      BiometricAvailability.UNAVAILABLE -> {
        // Only under this policy does the gate open without any device check. The success carries
        // the request's own nonce, so it matches the challenge.
        if (fallbackPolicy == BiometricFallbackPolicy.ALLOW_SLIDE_ONLY_IF_UNENROLLED) {
          val fb = BiometricAuthResult.Success(
            "slide_fallback_unenrolled",
            request.challengeNonce
          )
          lastSuccess = fb
          lastErrorMessage = null
          phase = BiometricGatePhase.AUTHORIZED
          SafeGateHaptics.triggerSuccessBloom(context)
          onPhaseChanged(phase, null)
          onAuthorized(fb)
          return
        }
        // Under the default policy the authenticator is still called, and it may report
        // Unavailable back through handleResult.
        phase = BiometricGatePhase.VERIFYING_BIOMETRIC
        lastErrorMessage = null
        onPhaseChanged(phase, null)
        // The callback clears the stored signal before handling, so a finished prompt is not
        // cancelled later.
        activeCancellation = authenticator.authenticate(context, request) { result ->
          activeCancellation = null
          handleResult(context, request, result, onAuthorized, onPhaseChanged)
        }
      }
      else -> {
        phase = BiometricGatePhase.VERIFYING_BIOMETRIC
        lastErrorMessage = null
        onPhaseChanged(phase, null)
        activeCancellation = authenticator.authenticate(context, request) { result ->
          activeCancellation = null
          handleResult(context, request, result, onAuthorized, onPhaseChanged)
        }
      }
    }
  }

  /**
   * Only a Success whose nonce matches the challenge reaches onAuthorized; every other result sets
   * a message.
   */
  private fun handleResult(
    context: Context,
    request: BiometricGateRequest,
    result: BiometricAuthResult,
    onAuthorized: (BiometricAuthResult.Success) -> Unit,
    onPhaseChanged: (BiometricGatePhase, String?) -> Unit
  ) {
    when (result) {
      is BiometricAuthResult.Success -> {
        // ── 校验 attestedNonce 与 challengeNonce 一致 ──
        if (result.attestedNonce != request.challengeNonce) {
          // A mismatch leaves lastSuccess as it was.
          phase = BiometricGatePhase.ERROR
          lastErrorMessage = "安全挑战校验不匹配，已拒绝放行"
          SafeGateHaptics.triggerGateWarning(context)
          onPhaseChanged(phase, lastErrorMessage)
        } else {
          phase = BiometricGatePhase.AUTHORIZED
          lastSuccess = result
          lastErrorMessage = null
          SafeGateHaptics.triggerSuccessBloom(context)
          onPhaseChanged(phase, null)
          onAuthorized(result)
        }
      }
      is BiometricAuthResult.Canceled -> {
        // Canceling relocks the gate instead of raising an error, so the next full slide prompts
        // again.
        phase = BiometricGatePhase.SLIDE_LOCKED
        lastErrorMessage = "已取消生物特征验证，请重新滑动确认"
        SafeGateHaptics.triggerElasticSnap(context)
        onPhaseChanged(phase, lastErrorMessage)
      }
      is BiometricAuthResult.Failed -> {
        phase = BiometricGatePhase.ERROR
        lastErrorMessage = result.message
        SafeGateHaptics.triggerGateWarning(context)
        onPhaseChanged(phase, lastErrorMessage)
      }
      is BiometricAuthResult.Unavailable -> {
        phase = BiometricGatePhase.ERROR
        lastErrorMessage = result.message
        SafeGateHaptics.triggerGateWarning(context)
        onPhaseChanged(phase, lastErrorMessage)
      }
    }
  }

  /**
   * onRejected runs after the state is updated.
   */
  fun reject(context: Context, onRejected: () -> Unit) {
    runCatching { activeCancellation?.cancel() }
    activeCancellation = null
    phase = BiometricGatePhase.REJECTED
    lastErrorMessage = null
    SafeGateHaptics.triggerElasticSnap(context)
    onRejected()
  }

  /**
   * Unlike reject, this fires no haptic or callback.
   */
  fun reset() {
    runCatching { activeCancellation?.cancel() }
    activeCancellation = null
    phase = BiometricGatePhase.SLIDE_LOCKED
    lastErrorMessage = null
  }

  companion object {
    /**
     * Compared against the slide fraction, where 1.0 is a full slide.
     */
    const val SLIDE_AUTH_THRESHOLD: Float = 0.85f
  }
}
