/*
 * Names the states the gate controller moves between; SLIDE_LOCKED comes first.
 */
package com.dradedex.agent.ui.safegate

/** 生物验证安全门相位。滑动阈值为触发前置。 */
enum class BiometricGatePhase {
    SLIDE_LOCKED,
    VERIFYING_BIOMETRIC,
    AUTHORIZED,
    REJECTED,
    ERROR
}
