package com.dradedex.agent.ui.safegate

/** 设备 biometric / credential 可用性快照。 */
enum class BiometricAvailability {
    /**
     * Only BIOMETRIC_READY and DEVICE_CREDENTIAL_ONLY go straight to system authentication.
     */
    BIOMETRIC_READY,
    DEVICE_CREDENTIAL_ONLY,
    NONE_ENROLLED,
    NO_HARDWARE,
    UNAVAILABLE
}
