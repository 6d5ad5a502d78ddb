/*
 * Outcomes delivered to the onResult callback of authenticate: success with auth type, echoed
 * nonce and time; unavailability; cancellation with a reason; or failure with an error code.
 */
package com.dradedex.agent.ui.safegate

sealed interface BiometricAuthResult {
    data class Success(
        /** biometric / device_credential / hardware_verified */
        val authType: String,
        val attestedNonce: String,
        val timestampMs: Long = System.currentTimeMillis()
    ) : BiometricAuthResult

    data class Unavailable(
        val availability: BiometricAvailability,
        val message: String
    ) : BiometricAuthResult

    data class Canceled(val reason: String = "user_canceled") : BiometricAuthResult

    data class Failed(val errorCode: Int, val message: String) : BiometricAuthResult
}
