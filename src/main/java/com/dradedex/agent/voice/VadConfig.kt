/*
 * Bundles voice-activity tuning defaults; the start energy threshold sits above the continue
 * threshold, and the barge-in threshold sits above both.
 */
package com.dradedex.agent.voice

data class VadConfig(
    val startEnergyThreshold: Float = 0.065f,
    val continueEnergyThreshold: Float = 0.035f,
    val noiseMultiplier: Float = 2.4f,
    val startTriggerFrames: Int = 2,
    val bargeInEnergyThreshold: Float = 0.11f,
    val bargeInFrames: Int = 2,
    val silenceTimeoutMs: Long = 850L,
    val minSpeechDurationMs: Long = 150L,
    val frameDurationMs: Long = 50L,
)
