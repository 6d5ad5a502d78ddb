/*
 * Captures phase, noise floor, last energy and durations, defaulting to silence with zeroed
 * durations.
 */
package com.dradedex.agent.voice

data class VadSnapshot(
    val phase: VadPhase = VadPhase.SILENCE,
    val noiseFloor: Float = 0.015f,
    val lastEnergy: Float = 0f,
    val speechDurationMs: Long = 0L,
    val silenceDurationMs: Long = 0L,
)
