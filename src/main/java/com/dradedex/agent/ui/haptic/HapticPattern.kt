/*
 * Names the four vibration effects that HapticManager.trigger turns into pulses.
 */
package com.dradedex.agent.ui.haptic

/**
 * 瞬态微振动波形枚举
 */
enum class HapticPattern {
    LightTick,
    ElasticSnap,
    SuccessBloom,
    GateWarning
}
