package com.dradedex.agent.ui

import android.os.SystemClock

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dradedex.agent.voice.HoldToTalk
import com.dradedex.agent.voice.SpeechEngineSpec
import com.dradedex.agent.voice.VoiceSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Voice capture's presentation state for one composable call site.
 *
 * A second [begin] while [holding] is set returns without touching the controller.
 * [abort] drops the press and stops collecting its events.
 */
@Stable
internal class VoiceHold(
    private val voice: VoiceSource,
    private val scope: CoroutineScope,
) {

    /**
     * Asked of the surface when the mic is needed. True when it is granted; false
     * otherwise, and the press does not start.
     */
    internal var ensureMic: () -> Boolean = { true }

    /** A light tap when a press starts. Bound by the caller, as [ensureMic]. */
    internal var haptic: () -> Unit = {}

    // 60 s cap, 200 ms debounce
    private val hold = HoldToTalk(SystemClock::elapsedRealtime, 60_000L, 200L)
    private var collector: Job? = null

    /** Where the press stands: listening, converting, the words heard or the problem. */
    val state: StateFlow<HoldToTalk.State> get() = hold.state

    /** True while a press is held. */
    var holding: Boolean by mutableStateOf(false)
        private set

    /** The engine line, fixed when the press started. */
    var engine: String by mutableStateOf("")
        private set

    var sheet: VoiceSheet? by mutableStateOf(null)
    var toast: String? by mutableStateOf(null)

    /** Starts a press unless one is held, the engine is unavailable or the mic is refused. */
    fun begin() {
        if (holding) return // a second finger is not a second press
        toast = null
        hold.reset()
        // Refused before asking for the mic, with the resolver's reason.
        val spec = voice.spec()
        if (spec is SpeechEngineSpec.Unavailable) {
            sheet = VoiceSheet.Unavailable(spec.why)
            return
        }
        if (!ensureMic()) return
        haptic()
        val session = voice.start()
        engine = VoiceCopy.engine(spec)
        hold.press(session)
        holding = true
        collector?.cancel()
        collector = scope.launch { session.events.collect { event -> hold.onEvent(event) } }
    }

    /**
     * One drag sample: how far the finger has moved up, and the threshold handed on
     * to the controller. Ignored while nothing is held.
     */
    fun drag(upPx: Float, thresholdPx: Float) {
        if (holding) hold.drag(upPx, thresholdPx)
    }

    /** The finger lifted. */
    fun end() {
        if (!holding) return
        holding = false
        hold.release()
    }

    /**
     * Drops the press and stops collecting its events; safe when nothing is held.
     */
    fun abort() {
        holding = false
        hold.dispose()
        collector?.cancel()
        collector = null
    }
}
