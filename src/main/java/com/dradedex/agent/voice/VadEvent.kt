/*
 * Four event types nest in one interface, and each carries a millisecond timestamp; SpeechEnd
 * carries durations where the others carry an energy reading.
 */
package com.dradedex.agent.voice

interface VadEvent {
    data class BargeIn(
        val timestampMs: Long,
        val energy: Float,
    ) : VadEvent

    data class SpeechActive(
        val timestampMs: Long,
        val energy: Float,
    ) : VadEvent

    data class SpeechEnd(
        val timestampMs: Long,
        val speechDurationMs: Long,
        val timedOutSilenceMs: Long,
    ) : VadEvent

    data class SpeechStart(
        val timestampMs: Long,
        val energy: Float,
    ) : VadEvent
}
