/*
 * Implements BiometricAuthenticator with the platform BiometricManager, KeyguardManager and
 * BiometricPrompt. checkAvailability first tries biometrics alone, then biometrics or device
 * credential, and otherwise falls back to whether the lock screen is secure. authenticate reuses
 * that result to fail fast without UI. Otherwise it builds and shows a prompt whose callbacks run
 * on the context's main executor, and it maps each outcome to a BiometricAuthResult passed to
 * onResult. It returns the CancellationSignal for a shown prompt, or null when no prompt was
 * started.
 */
package com.dradedex.agent.ui.safegate

import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal

object AndroidBiometricAuthenticator : BiometricAuthenticator {
    private const val BIOMETRIC_ONLY = BiometricManager.Authenticators.BIOMETRIC_WEAK
    /**
     * This is a bitwise OR of two authenticator flags, so a prompt using it accepts either a
     * biometric or the lock-screen PIN, pattern or password.
     */
    private const val STRONG_OR_CREDENTIAL = (
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )

    override fun checkAvailability(context: Context): BiometricAvailability {
        val bm = runCatching {
            context.getSystemService(BiometricManager::class.java)
        }.getOrNull()
        val km = runCatching {
            context.getSystemService(KeyguardManager::class.java)
        }.getOrNull()

        // Without a BiometricManager, a secure keyguard still allows credential-only checks.
        if (bm == null) {
            return if (km?.isDeviceSecure == true) {
                BiometricAvailability.DEVICE_CREDENTIAL_ONLY
            } else {
                BiometricAvailability.UNAVAILABLE
            }
        }

        // runCatching turns any exception into null, which matches no status and ends in the else
        // branch below.
        val statusBioOnly = runCatching { bm.canAuthenticate(BIOMETRIC_ONLY) }.getOrNull()
        if (statusBioOnly == BiometricManager.BIOMETRIC_SUCCESS) {
            return BiometricAvailability.BIOMETRIC_READY
        }

        // This is reached only when biometrics alone cannot be used; success here means the
        // lock-screen credential can stand in.
        val statusStrongOrCred = runCatching { bm.canAuthenticate(STRONG_OR_CREDENTIAL) }.getOrNull()
        if (statusStrongOrCred == BiometricManager.BIOMETRIC_SUCCESS) {
            return BiometricAvailability.DEVICE_CREDENTIAL_ONLY
        }

        // Classifies by the biometric-only status, and in every branch a secure lock screen
        // downgrades the result to DEVICE_CREDENTIAL_ONLY. For example, NONE_ENROLLED with a PIN
        // set gives DEVICE_CREDENTIAL_ONLY, and without one gives NONE_ENROLLED.
        return when (statusBioOnly) {
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                if (km?.isDeviceSecure == true) BiometricAvailability.DEVICE_CREDENTIAL_ONLY
                else BiometricAvailability.NONE_ENROLLED
            }

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                if (km?.isDeviceSecure == true) BiometricAvailability.DEVICE_CREDENTIAL_ONLY
                else BiometricAvailability.NO_HARDWARE
            }

            else -> {
                if (km?.isDeviceSecure == true) BiometricAvailability.DEVICE_CREDENTIAL_ONLY
                else BiometricAvailability.UNAVAILABLE
            }
        }
    }

    override fun authenticate(
        context: Context,
        request: BiometricGateRequest,
        onResult: (BiometricAuthResult) -> Unit
    ): CancellationSignal? {
        // Only BIOMETRIC_READY and DEVICE_CREDENTIAL_ONLY go on to show a prompt; the other three
        // report Unavailable synchronously and return null.
        val availability = checkAvailability(context)
        if (
            availability == BiometricAvailability.NONE_ENROLLED ||
            availability == BiometricAvailability.NO_HARDWARE ||
            availability == BiometricAvailability.UNAVAILABLE
        ) {
            onResult(
                BiometricAuthResult.Unavailable(
                    availability = availability,
                    message = "设备生物特征或锁屏凭据不可用: $availability"
                )
            )
            return null
        }

        // The negative button and all authentication callbacks are dispatched on this executor, so
        // onResult runs on the main thread.
        val executor = runCatching { context.mainExecutor }.getOrNull()
        if (executor == null) {
            onResult(
                BiometricAuthResult.Unavailable(
                    availability = BiometricAvailability.UNAVAILABLE,
                    message = "当前上下文缺少主线程执行器"
                )
            )
            return null
        }

        return try {
            // A blank title falls back to fixed text and a blank subtitle falls back to the risk
            // category's Chinese label.
            val builder = BiometricPrompt.Builder(context)
                .setTitle(request.title.ifBlank { "Hana 安全生物特征核验" })
                .setSubtitle(request.subtitle.ifBlank { request.riskCategory.labelZh })
                .setDescription(request.description)

            // No negative button is set on this path, because the platform rejects a negative
            // button combined with DEVICE_CREDENTIAL.
            if (request.allowDeviceCredentialFallback) {
                builder.setAllowedAuthenticators(STRONG_OR_CREDENTIAL)
            } else {
                builder.setAllowedAuthenticators(BIOMETRIC_ONLY)
                // A biometric-only prompt requires a negative button; pressing it reports Canceled
                // with the reason "negative_button".
                builder.setNegativeButton(request.negativeButtonText, executor) { _, _ ->
                    onResult(BiometricAuthResult.Canceled("negative_button"))
                }
            }

            val cancellation = CancellationSignal()
            val prompt = builder.build()
            prompt.authenticate(cancellation, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    // A null result or an unrecognised type maps to "hardware_verified".
                    val authType = when (result?.authenticationType) {
                        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC -> "biometric"
                        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL -> "device_credential"
                        else -> "hardware_verified"
                    }
                    // The request's challenge nonce is passed back unchanged, and timestampMs
                    // defaults to the moment of success.
                    onResult(
                        BiometricAuthResult.Success(
                            authType = authType,
                            attestedNonce = request.challengeNonce
                        )
                    )
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    val msg = errString?.toString().orEmpty()
                    // System and user cancellations become Canceled, carrying the system text or
                    // "canceled". Every other code becomes Failed and keeps that code.
                    if (
                        errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
                        errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                    ) {
                        onResult(BiometricAuthResult.Canceled(msg.ifEmpty { "canceled" }))
                    } else {
                        onResult(
                            BiometricAuthResult.Failed(
                                errorCode = errorCode,
                                message = msg.ifEmpty { "认证失败 ($errorCode)" }
                            )
                        )
                    }
                }

                override fun onAuthenticationFailed() {
                    // 非致命的单次失败，交给系统继续重试
                }
            })
            // The caller can call cancel() on this to dismiss the prompt.
            cancellation
        } catch (e: SecurityException) {
            onResult(
                BiometricAuthResult.Unavailable(
                    availability = BiometricAvailability.UNAVAILABLE,
                    message = e.message ?: "缺少生物特征权限"
                )
            )
            null
        } catch (e: Throwable) {
            onResult(
                BiometricAuthResult.Failed(
                    errorCode = -1,
                    message = e.message ?: "调起系统验证失败"
                )
            )
            null
        }
    }
}
