package com.dradedex.agent.capsule

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import com.dradedex.agent.capsule.CapsuleVoice.Drop
import com.dradedex.agent.ui.VoiceCopy
import com.dradedex.agent.voice.HoldToTalk
import com.dradedex.agent.voice.SpeechEngineSpec
import com.dradedex.agent.voice.VoiceSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The capsule's voice route: given a [VoiceSource] and a scope, it runs the
 * press → listen → release (send / edit) or cancel state machine over a
 * [HoldToTalk], reporting every ended session once through [onResult].
 * The few Compose states it owns are plain `mutableStateOf` fields that
 * callers read.
 */
class CapsuleTalk(
    private val context: Context,
    /** Resolves the voice source for each press. */
    private val voice: () -> VoiceSource,
    /** Collector / ticker / watchdog coroutines. */
    private val scope: CoroutineScope,
    /** Called once a session ends: `drop` is where it was released, `st` the
     *  final hold state. */
    private val onResult: (drop: Drop, st: HoldToTalk.State) -> Unit,
) {
    /** The hold-to-talk machine this route drives. */
    val hold = HoldToTalk(SystemClock::elapsedRealtime, MAX_MS, TICK_MS)

    var title by mutableStateOf("")

    var engine by mutableStateOf("")
        private set

    var active by mutableStateOf(false)
        private set

    var aim by mutableStateOf(Drop.Send)
        private set

    // Only touch sessions take aim from moves; the others finish by
    // themselves when speech ends.
    var byTouch by mutableStateOf(true)
        private set

    // Window-space rects of the cancel and edit targets. Reset to zero on
    // every press.
    var cancelAt = Rect.Zero
    var editAt = Rect.Zero

    /** Where the session was released; null until [finish]. */
    private var drop: Drop? = null

    var released by mutableStateOf(false)
        private set
    private var watchdog: Job? = null
    private var ticker: Job? = null
    private var watcher: Job? = null
    private var collector: Job? = null
    private var startedAt = 0L

    /** Start listening. Returns whether it did, and why not otherwise. */
    fun begin(title: String, byTouch: Boolean): Begin {
        // A second press while still listening keeps the current session rather than starting
        // another.
        if (active && !released) return Begin.Started

        val source = voice()
        val spec = source.spec()
        if (spec is SpeechEngineSpec.Unavailable) return Begin.Unavailable(spec.why)

        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return Begin.NoPermission

        // A session that was released but is still converting is dropped
        // before the new one starts.
        if (active) stop()
        hold.reset()

        val session = source.start()
        this.title = title
        this.byTouch = byTouch
        engine = VoiceCopy.engine(spec)
        aim = Drop.Send
        drop = null
        released = false
        // Measurements from a previous press must not leak into this one.
        cancelAt = Rect.Zero
        editAt = Rect.Zero
        // elapsedRealtime, the same clock the hold machine gets, so wall-clock changes do not
        // shorten or stretch the cut.
        startedAt = SystemClock.elapsedRealtime()

        hold.press(session)
        active = true

        collector = scope.launch {
            try {
                session.events.collect(hold::onEvent)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // The source failed; report it as an audio error so the hold
                // machine ends instead of staying stuck.
                hold.onEvent(
                    com.dradedex.agent.voice.SpeechEvent.Failed(
                        com.dradedex.agent.voice.SpeechFailure.AudioError,
                    ),
                )
            }
        }

        watcher = scope.launch {
            hold.state.collect { s ->
                // Sessions not driven by touch send once speech has ended.
                if (s is HoldToTalk.State.Listening && s.ended && !byTouch) finish(Drop.Send)

                if (s is HoldToTalk.State.Done || s is HoldToTalk.State.Problem) {
                    // An ended session reports once, with where it was dropped.
                    val d = drop ?: aim
                    // d is read before stop(), because stop() clears drop. stop() also cancels
                    // this very coroutine, but the calls after it do not suspend, so reset and
                    // onResult still run and the result is reported once.
                    stop()
                    hold.reset()
                    onResult(d, s)
                }
            }
        }

        // The 60-second cut is enforced here, by the capsule's own clock.
        ticker = scope.launch {
            if (!active || released) return@launch

            // The first check waits one tick after the press.
            delay(TICK_MS)

            while (true) {
                // The cut is checked once per tick, so it fires up to TICK_MS late: with 60_000
                // and 100, at most about 600 checks and a cut between 60.0 and 60.1 seconds.
                // finish() sets released (or aborts on a cancel aim), which ends the loop below.
                if (SystemClock.elapsedRealtime() - startedAt >= MAX_MS) finish(aim)
                else hold.tick()

                if (!active || released) return@launch
                delay(TICK_MS)
            }
        }

        return Begin.Started
    }

    /** The finger moved: take aim (touch sessions only) and arm cancel while
     *  it is over the cancel target. */
    fun move(x: Float, y: Float, slopPx: Int) {
        // Sessions not driven by touch keep aim at Send.
        if (!active || released || !byTouch) return
        aim = CapsuleVoice.drop(x, y, cancelAt, editAt, slopPx)
        hold.armCancel(aim == Drop.Cancel)
    }

    /** The finger lifted or the hold hit its limit: release the microphone
     *  and wait for the result. If none arrives within [CONVERT_TIMEOUT_MS],
     *  the session ends as a problem. A cancel drop aborts instead. */
    fun finish(at: Drop) {
        if (!active || released) return

        if (at == Drop.Cancel) {
            abort()
            return
        }

        aim = at
        drop = at
        released = true

        // This drop is not a cancel, so any cancel armed by the last move is cleared before
        // release.
        hold.armCancel(false)
        hold.release()

        watchdog?.cancel()
        watchdog = scope.launch {
            delay(CONVERT_TIMEOUT_MS)

            if (active) {
                // Read before stop(), which clears drop. Reached only while the watcher has not
                // ended the session, since its stop() cancels this job.
                val d = drop ?: aim
                stop()
                hold.dispose()
                onResult(d, HoldToTalk.State.Problem(null))
            }
        }
    }

    /** Drop the session without reporting a result. */
    fun abort() {
        stop()
        hold.dispose()
    }

    /**
     * Leaves the hold machine alone; each caller then resets or disposes it.
     */
    private fun stop() {
        active = false
        released = false
        drop = null
        watchdog?.cancel(); watchdog = null
        ticker?.cancel(); ticker = null
        watcher?.cancel(); watcher = null
        collector?.cancel(); collector = null
    }

    /** Outcome of [begin]. */
    sealed interface Begin {
        data object Started : Begin
        data class Unavailable(val why: SpeechEngineSpec.Why) : Begin

        /** The microphone permission is not granted. */
        data object NoPermission : Begin
    }

    companion object {
        const val HOLD_MS = 400L
        const val MAX_MS = 60_000L
        const val MIN_TOTAL_MS = 500L
        private const val TICK_MS = 100L

        // How long a released session may wait for its result before it is
        // ended as a problem.
        const val CONVERT_TIMEOUT_MS = 2_000L
    }
}
