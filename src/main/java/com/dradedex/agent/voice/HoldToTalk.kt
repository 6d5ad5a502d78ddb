package com.dradedex.agent.voice

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The press-and-hold state machine over one [SpeechSession]: [press] starts listening, session
 * events update it, [release] asks for the text, and the session ends [State.Done] or
 * [State.Problem]. A recording is cut at [maxMs] by [clock]; a release within [debounceMs] of the
 * press is a tap, not speech, and ends without text.
 */
class HoldToTalk(
    private val clock: () -> Long,
    private val maxMs: Long,
    private val debounceMs: Long,
) {
    sealed interface State {
        data object Idle : State

        data class Listening(
            val partial: String = "",
            val level: Float = 0f,
            val elapsedMs: Long = 0L,
            /** The recognizer heard the speaker stop. */
            val ended: Boolean = false,
            /** Releasing now cancels instead of sending. */
            val cancelArmed: Boolean = false,
        ) : State

        /** Released; waiting for the text. */
        data class Converting(val partial: String) : State

        data class Done(val text: String) : State

        /** Ended without text; [why] is null when nothing was recognized. */
        data class Problem(val why: SpeechFailure?) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private var session: SpeechSession? = null
    private var pressedAt = 0L
    /** Text that arrived while the finger was still down. */
    private var early: String? = null

    fun press(session: SpeechSession) {
        this.session?.cancel()
        this.session = session
        pressedAt = clock()
        early = null
        _state.value = State.Listening()
    }

    fun onEvent(event: SpeechEvent) {
        val s = _state.value
        when (event) {
            is SpeechEvent.Level -> if (s is State.Listening) {
                _state.value = s.copy(level = event.level, elapsedMs = elapsed())
                cut()
            }
            is SpeechEvent.Partial -> when (s) {
                is State.Listening -> _state.value = s.copy(partial = event.text)
                is State.Converting -> _state.value = s.copy(partial = event.text)
                else -> Unit
            }
            SpeechEvent.SpeechEnded -> if (s is State.Listening) _state.value = s.copy(ended = true)
            is SpeechEvent.Final -> when (s) {
                // The recognizer finished on its own; the text waits for the release.
                is State.Listening -> {
                    early = event.text
                    _state.value = s.copy(partial = event.text, ended = true)
                }
                is State.Converting -> end(event.text)
                else -> Unit
            }
            is SpeechEvent.Failed -> if (s is State.Listening || s is State.Converting) {
                session = null
                _state.value = State.Problem(event.why)
            }
        }
    }

    /** Advances the clock-driven parts: elapsed time and the [maxMs] cut. */
    fun tick() {
        val s = _state.value as? State.Listening ?: return
        _state.value = s.copy(elapsedMs = elapsed())
        cut()
    }

    fun armCancel(armed: Boolean) {
        val s = _state.value as? State.Listening ?: return
        if (s.cancelArmed != armed) _state.value = s.copy(cancelArmed = armed)
    }

    /** A drag [upPx] upward arms cancel once it passes [thresholdPx]. */
    fun drag(upPx: Float, thresholdPx: Float) = armCancel(upPx >= thresholdPx)

    fun release() {
        val s = _state.value as? State.Listening ?: return
        val current = session ?: return
        when {
            s.cancelArmed -> {
                current.cancel()
                session = null
                _state.value = State.Idle
            }
            elapsed() < debounceMs -> {
                current.cancel()
                session = null
                _state.value = State.Problem(null)
            }
            early != null -> {
                current.release()
                end(early.orEmpty())
            }
            else -> {
                _state.value = State.Converting(s.partial)
                current.release()
            }
        }
    }

    /** Back to [State.Idle]; a session still running is cancelled. */
    fun reset() {
        session?.cancel()
        session = null
        early = null
        _state.value = State.Idle
    }

    /** Drops the press without a result. */
    fun dispose() = reset()

    private fun elapsed() = (clock() - pressedAt).coerceAtLeast(0L)

    private fun cut() {
        if (elapsed() >= maxMs) release()
    }

    private fun end(text: String) {
        session = null
        early = null
        _state.value = if (text.isBlank()) State.Problem(null) else State.Done(text.trim())
    }

    companion object {
        /**
         * Appends spoken [text] to what the composer already holds: with a space between Latin
         * words, directly after CJK text or existing whitespace.
         */
        fun join(current: String, text: String): String {
            val spoken = text.trim()
            if (spoken.isEmpty()) return current
            if (current.isBlank()) return spoken
            val last = current.last()
            val glue = last.isWhitespace() || cjk(last) || cjk(spoken.first())
            return current + (if (glue) "" else " ") + spoken
        }

        private fun cjk(c: Char): Boolean = Character.UnicodeScript.of(c.code) in CJK

        private val CJK = setOf(
            Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL,
        )
    }
}
