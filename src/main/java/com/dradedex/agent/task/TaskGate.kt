package com.dradedex.agent.task

import com.dradedex.agent.R
import com.dradedex.agent.core.agent.GateReason
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The pause/resume gate between the agent loop and the workbench.
 *
 * The loop calls [pass] at the top of every step. A pause — the user on the
 * page, the task's app moved away, the shell off, the device locked, or a manual
 * pause — closes the gate and the loop waits at that point. Resuming lets the
 * loop carry straight on.
 *
 *   - [onTaskMovedAway] records that the task app went to the background. Once
 *     resumed, [pass] brings it back through [moveBack].
 *   - [onUserOnPage] flags that the user is on the page; only [resume] releases it.
 *   - The shell-off pause is read straight off [shellAvailable].
 *   - [pauseForUser] names the reason and waits on the user's resume.
 *   - [pause] and [resume] are driven from the UI. Every resume bumps [resumes],
 *     and the pauses wait for that count to move past the value they saw.
 */
class TaskGate(
    /** True while the device is locked. */
    private val locked: StateFlow<Boolean>,
    /** True while the agent can drive the device. False is the "shell is off" pause. */
    private val shellAvailable: StateFlow<Boolean>,
    /** True when the task may keep running while the device is locked. */
    private val allowBackgroundRun: () -> Boolean = { false },
    /** Bring the task app back onto the screen. Returns whether it landed. */
    private val moveBack: suspend () -> Boolean,
) {
    private val movedAway = MutableStateFlow(false)
    private val userOnPage = MutableStateFlow(false)
    private val manuallyPaused = MutableStateFlow(false)

    /** Bumped on every resume. Pauses compare this count to tell a new resume
     *  from one they already saw. */
    private val resumes = MutableStateFlow(0)
    /** The resume count observed when the task first moved away. */
    @Volatile
    private var resumesAtMove = 0

    fun onTaskMovedAway() {
        // Only the first move records the baseline, so a resume given after that move, even before
        // the loop reaches its pause, still releases it.
        if (!movedAway.value) resumesAtMove = resumes.value
        movedAway.value = true
    }

    val movedAwayPending: Boolean get() = movedAway.value

    fun onUserOnPage() { userOnPage.value = true }

    val userOnPagePending: Boolean get() = userOnPage.value
    val isManuallyPaused: Boolean get() = manuallyPaused.value

    fun pause() { manuallyPaused.value = true }

    fun resume() {
        // The count goes up before the flags clear, so a pause the loop enters after this resume
        // already counts it and waits for a new one.
        resumes.update { it + 1 }
        userOnPage.value = false
        manuallyPaused.value = false
    }

    /**
     * Block while the task has no surface it can act on.
     *
     * [phone] reruns each time this settles, so it may read the screen live.
     * [setWaiting] publishes the held reason, or clears it with `null`.
     */
    suspend fun pass(phone: () -> Boolean = { true }, setWaiting: (TaskState?) -> Unit) {
        while (true) {
            // Read once per turn; every wait below ends by looping back here, so all conditions
            // are checked again after any release.
            val invitedToPhone = phone()
            when {
                // Held means held, whatever else is true. Pause must never run a step.
                manuallyPaused.value -> {
                    setWaiting(TaskState.Held(paused("user_pause")))
                    manuallyPaused.first { !it }
                }
                userOnPage.value -> {
                    setWaiting(TaskState.Held(paused(USER_ON_PAGE)))
                    userOnPage.first { !it }
                }
                // The shell and moved-away pauses only apply while the phone is invited.
                invitedToPhone && !shellAvailable.value -> {
                    pauseUntilResume(SHELL_DOWN, setWaiting)
                }
                invitedToPhone && movedAway.value -> {
                    // Passing the count seen at the move, not the current one, lets a resume that
                    // already came in release this pause at once.
                    pauseUntilResume(MOVED_AWAY, setWaiting, resumesAtMove)
                    // Retry the move back after each resume while the shell is up.
                    while (shellAvailable.value && !moveBack()) {
                        pauseUntilResume(MOVE_BACK_FAILED, setWaiting)
                    }
                    // With the shell down, the flag stays set and the next turn of the loop holds
                    // on the shell-off branch instead.
                    if (shellAvailable.value) movedAway.value = false
                }
                // With background running allowed, a locked device does not hold the loop.
                allowBackgroundRun() || !locked.value -> {
                    setWaiting(null)
                    return
                }
                else -> {
                    setWaiting(TaskState.Held(LOCKED))
                    locked.first { !it }
                }
            }
        }
    }

    /**
     * Hold a pause the user asked for, with a reason they were shown, until the
     * next [resume].
     */
    suspend fun pauseForUser(why: String, setWaiting: (TaskState?) -> Unit) {
        // The count is read before the hold is published, so a resume prompted by the shown reason
        // is never missed.
        val base = resumes.value
        setWaiting(TaskState.Held(GateReason("paused", why, true, true)))
        resumes.first { it != base }
    }

    /** Hold until [seenTimes] stops matching the resume count. */
    private suspend fun pauseUntilResume(
        why: String,
        setWaiting: (TaskState?) -> Unit,
        seenTimes: Int = resumes.value,
    ) {
        setWaiting(TaskState.Held(paused(why)))
        resumes.first { it != seenTimes }
    }

    companion object {
        val LOCKED = GateReason("waiting_unlock")

        fun paused(why: String) = GateReason("paused", why, true)

        /** A hold that waits on a step by the user. */
        fun userStep(why: String) =
            GateReason("waiting_user", why, needsYou = true)

        /** Asks the user to pick, naming the app when it is known. */
        fun pickCopy(app: String?): String =
            app?.let { tr(R.string.gate_pick_app, it) } ?: tr(R.string.gate_pick_system)

        /** Asks the user to finish, naming the app when it is known. */
        fun finishCopy(app: String?): String =
            app?.let { tr(R.string.gate_finish_app, it) } ?: tr(R.string.gate_finish_unknown)

        /**
         * Getters resolve the text through tr on each read instead of fixing it once.
         */
        val MOVED_AWAY: String get() = tr(R.string.gate_moved_away)
        val MOVE_BACK_FAILED: String get() = tr(R.string.gate_move_back_failed)
        val SHELL_DOWN: String get() = tr(R.string.gate_shell_down)
        val USER_ON_PAGE: String get() = tr(R.string.gate_user_on_page)
    }
}
