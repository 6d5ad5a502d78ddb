/*
 * Connects voice activity detection to the playback and steering callbacks. Each PCM frame or
 * energy sample goes to the detector together with whether the assistant is busy, and the
 * resulting events are dispatched before the list is returned. A barge-in stops playback, notifies
 * the caller and marks a steer as pending. The next submitted transcript clears that mark and,
 * when it is non-blank, is passed trimmed to onSteerRedirect.
 */
package com.dradedex.agent.voice

class FullDuplexVoiceBridge(
    config: VadConfig = VadConfig(),
    private val isAssistantBusy: () -> Boolean,
    private val onStopPlayback: () -> Unit,
    private val onBargeInDetected: () -> Unit = {},
    private val onSpeechEndDetected: (Long) -> Unit = {},
    private val onSteerRedirect: (String) -> Unit
) {
    private val vad = VoiceActivityDetector(config)

    fun onPcmFrame(samples: ShortArray, sampleCount: Int = samples.size, timestampMs: Long = System.currentTimeMillis()): List<VadEvent> =
        vad.processPcmFrame(samples, sampleCount, timestampMs, isAssistantBusy()).also(::dispatchEvents)

    fun onEnergySample(normalizedEnergy: Float, timestampMs: Long = System.currentTimeMillis()): List<VadEvent> =
        vad.processNormalizedEnergy(normalizedEnergy, timestampMs, isAssistantBusy()).also(::dispatchEvents)

    private fun dispatchEvents(events: List<VadEvent>) {
        events.forEach { event ->
            when (event) {
                is VadEvent.BargeIn -> {
                    // Set before the callbacks run, so hasPendingBargeIn already returns true
                    // inside them.
                    pendingBargeInSteer = true
                    onStopPlayback()
                    onBargeInDetected()
                }
                is VadEvent.SpeechEnd -> onSpeechEndDetected(event.speechDurationMs)
                else -> Unit
            }
        }
    }

    @Volatile
    private var pendingBargeInSteer = false

    fun submitTranscript(transcript: String) {
        val trimmed = transcript.trim()
        // Cleared even for a blank transcript, so empty speech ends the pending barge-in without a
        // redirect.
        pendingBargeInSteer = false
        if (trimmed.isNotEmpty()) onSteerRedirect(trimmed)
    }

    fun hasPendingBargeIn(): Boolean = pendingBargeInSteer

    fun snapshot(): VadSnapshot = vad.currentSnapshot()

    fun reset() {
        pendingBargeInSteer = false
        vad.reset()
    }
}
