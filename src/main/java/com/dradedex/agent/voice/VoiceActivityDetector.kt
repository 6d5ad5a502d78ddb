/*
 * Turns a stream of audio frames into speech-start, speech-active, speech-end and barge-in events
 * using a two-phase state machine. PCM frames are reduced to a normalized RMS energy by
 * computeNormalizedRms and passed to processNormalizedEnergy, which is the only place the phase
 * changes. Each event is both added to the returned list and passed to onEvent. Thresholds adapt
 * to a noise floor that is learned only while silent. A barge-in fires at most once per utterance,
 * and only while the caller reports the assistant as busy. Durations come from the timestamps
 * passed in, not from the clock.
 */
package com.dradedex.agent.voice

/**
 * 实时 VAD/打断仲裁器。
 *
 * 逐帧消费 PCM 16-bit 样本或归一化 RMS 能量，产出
 * speech-start / active / speech-end，以及助手忙碌状态下的 barge-in。
 *
 * 纯 JVM，无 Android 依赖。
 */

internal class VoiceActivityDetector(
    private val config: VadConfig = VadConfig(),
    private val onEvent: ((VadEvent) -> Unit)? = null,
) {
    private var phase: VadPhase = VadPhase.SILENCE
    private var consecutiveSpeechFrames = 0
    private var consecutiveBargeInFrames = 0
    private var speechStartMs = 0L
    private var lastSpeechActiveMs = 0L
    private var lastTimestampMs = 0L
    private var lastEnergy = 0f
    /**
     * Adaptive noise estimate in normalized energy units; it starts at 0.015, changes only in
     * SILENCE, stays within 0.004..0.08, and reset() leaves it unchanged.
     */
    private var noiseFloor = 0.015f
    /**
     * Limits barge-in to one event per utterance; it is cleared at every speech start and every
     * return to SILENCE.
     */
    private var bargeInFiredThisUtterance = false

    /**
     * Durations are measured against the timestamp of the latest processed frame, not the wall
     * clock, and are 0 outside SPEAKING.
     */
    fun currentSnapshot(): VadSnapshot = VadSnapshot(
        phase = phase,
        noiseFloor = noiseFloor,
        lastEnergy = lastEnergy,
        speechDurationMs = if (phase == VadPhase.SPEAKING) {
            (lastTimestampMs - speechStartMs).coerceAtLeast(0L)
        } else {
            0L
        },
        silenceDurationMs = if (phase == VadPhase.SPEAKING) {
            (lastTimestampMs - lastSpeechActiveMs).coerceAtLeast(0L)
        } else {
            0L
        },
    )

    /**
     * Returns to SILENCE and clears all counters and times, but keeps the learned noise floor.
     */
    fun reset() {
        phase = VadPhase.SILENCE
        consecutiveSpeechFrames = 0
        consecutiveBargeInFrames = 0
        speechStartMs = 0L
        lastSpeechActiveMs = 0L
        lastTimestampMs = 0L
        lastEnergy = 0f
        bargeInFiredThisUtterance = false
    }

    fun processPcmFrame(
        samples: ShortArray,
        sampleCount: Int = samples.size,
        timestampMs: Long = System.currentTimeMillis(),
        isAssistantBusy: Boolean = false,
    ): List<VadEvent> {
        // Computes RMS over the first sampleCount samples and delegates; the default timestamp is
        // the wall-clock time at the call.
        return processNormalizedEnergy(
            normalizedEnergy = computeNormalizedRms(samples, sampleCount),
            timestampMs = timestampMs,
            isAssistantBusy = isAssistantBusy,
        )
    }

    fun processNormalizedEnergy(
        normalizedEnergy: Float,
        timestampMs: Long = System.currentTimeMillis(),
        isAssistantBusy: Boolean = false,
    ): List<VadEvent> {
        val energy = normalizedEnergy.coerceIn(0f, 1f)
        lastEnergy = energy
        lastTimestampMs = timestampMs
        val events = mutableListOf<VadEvent>()

        // Example: with a floor of 0.02 and a noiseMultiplier of 3, the start bar is at least 0.06
        // and the continue bar at least 0.0432, so ongoing speech may dip below the level that
        // started it.
        val startThreshold = maxOf(config.startEnergyThreshold, noiseFloor * config.noiseMultiplier)
        val continueThreshold = maxOf(
            config.continueEnergyThreshold,
            noiseFloor * (config.noiseMultiplier * 0.72f),
        )

        when (phase) {
            VadPhase.SILENCE -> {
                // The floor is an exponential average weighted 0.92 old and 0.08 new; a floor of
                // 0.015 and a frame of 0.005 give 0.0142.
                if (energy < startThreshold) {
                    // 只在静音期学习底噪，避免被首句人声顶高。
                    noiseFloor = (noiseFloor * 0.92f + energy * 0.08f).coerceIn(0.004f, 0.08f)
                }

                if (energy >= startThreshold) {
                    consecutiveSpeechFrames += 1
                } else {
                    consecutiveSpeechFrames = 0
                }

                // Barge-in counting needs the higher of the barge-in and start thresholds, and it
                // resets on any frame that misses that bar or arrives while the assistant is idle.
                val bargeStart = isAssistantBusy && energy >= maxOf(config.bargeInEnergyThreshold, startThreshold)
                if (bargeStart) {
                    consecutiveBargeInFrames += 1
                } else {
                    consecutiveBargeInFrames = 0
                }

                // Speech starts only after startTriggerFrames consecutive loud frames; a single
                // quiet frame in between restarts the count.
                if (consecutiveSpeechFrames >= config.startTriggerFrames) {
                    phase = VadPhase.SPEAKING
                    // Back-dates the start to the first loud frame: with 3 trigger frames of 20 ms
                    // at t=1000, speechStartMs is 960.
                    speechStartMs = timestampMs - ((consecutiveSpeechFrames - 1) * config.frameDurationMs)
                    lastSpeechActiveMs = timestampMs
                    bargeInFiredThisUtterance = false
                    VadEvent.SpeechStart(timestampMs, energy).also {
                        events += it
                        onEvent?.invoke(it)
                    }

                    // Barge-in fires in the same call as SpeechStart if the busy counter has
                    // already reached bargeInFrames; otherwise the count carries over into
                    // SPEAKING.
                    if (isAssistantBusy && consecutiveBargeInFrames >= config.bargeInFrames) {
                        bargeInFiredThisUtterance = true
                        VadEvent.BargeIn(timestampMs, energy).also {
                            events += it
                            onEvent?.invoke(it)
                        }
                    }
                }
            }

            VadPhase.SPEAKING -> {
                if (energy >= continueThreshold) {
                    lastSpeechActiveMs = timestampMs
                    VadEvent.SpeechActive(timestampMs, energy).also {
                        events += it
                        onEvent?.invoke(it)
                    }

                    // Continues the counter carried over from SILENCE; once barge-in has fired,
                    // further loud frames go to the else branch and hold the counter at 0.
                    if (isAssistantBusy && !bargeInFiredThisUtterance && energy >= maxOf(config.bargeInEnergyThreshold, startThreshold)) {
                        consecutiveBargeInFrames += 1
                        if (consecutiveBargeInFrames >= config.bargeInFrames) {
                            bargeInFiredThisUtterance = true
                            VadEvent.BargeIn(timestampMs, energy).also {
                                events += it
                                onEvent?.invoke(it)
                            }
                        }
                    } else {
                        consecutiveBargeInFrames = 0
                    }
                } else {
                    consecutiveBargeInFrames = 0
                    // Silence is measured from the last frame at or above the continue bar, so
                    // each SpeechActive frame pushes the timeout further out.
                    val silenceDuration = (timestampMs - lastSpeechActiveMs).coerceAtLeast(0L)
                    if (silenceDuration >= config.silenceTimeoutMs) {
                        // The duration ends at the last active frame, so the trailing silence
                        // timeout is not counted.
                        val speechDuration = (lastSpeechActiveMs - speechStartMs).coerceAtLeast(0L)
                        phase = VadPhase.SILENCE
                        consecutiveSpeechFrames = 0
                        bargeInFiredThisUtterance = false
                        // Utterances shorter than minSpeechDurationMs return to SILENCE without
                        // any SpeechEnd event.
                        if (speechDuration >= config.minSpeechDurationMs) {
                            VadEvent.SpeechEnd(
                                timestampMs = timestampMs,
                                speechDurationMs = speechDuration,
                                timedOutSilenceMs = silenceDuration,
                            ).also {
                                events += it
                                onEvent?.invoke(it)
                            }
                        }
                    }
                }
            }
        }

        return events
    }

    companion object {
        /**
         * Clamps sampleCount to the array bounds and returns 0 when no samples remain; samples all
         * of magnitude 4000 give an RMS of 4000 and a result of 0.5, and an RMS of 8000 or more
         * saturates at 1.
         */
        fun computeNormalizedRms(samples: ShortArray, sampleCount: Int = samples.size): Float {
            val clampedCount = sampleCount.coerceIn(0, samples.size)
            if (clampedCount == 0) return 0f

            var sumSquares = 0.0
            for (i in 0 until clampedCount) {
                val value = samples[i].toDouble()
                sumSquares += value * value
            }
            val rms = kotlin.math.sqrt(sumSquares / clampedCount)
            return (rms / 8000.0).coerceIn(0.0, 1.0).toFloat()
        }
    }
}
