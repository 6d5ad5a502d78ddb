package com.dradedex.agent.core.uistate

import com.dradedex.agent.cap.phone.a11y.AppCopy
import com.dradedex.agent.core.access.AppAccessState
import com.dradedex.agent.core.visual.FrameGrid

/** The app access a screen's reads obey, as it stands now. */
fun interface AppAccessView {
    fun current(): AppAccessState
}

/** The screen a surface's tools read: its element snapshot, its pixels and its on-screen text. */
interface ScreenPort {
    /** A fresh snapshot of the screen's elements. */
    suspend fun snapshot(): ScreenSnapshot

    /** The current screen without side effects, or null when there is none to read. */
    suspend fun peek(): ScreenSnapshot?

    /** Waits up to [ms] milliseconds for the screen to settle. */
    suspend fun waitStable(ms: Long)

    /** Whether the screen shows protected content that must not be captured. */
    suspend fun isProtected(): Boolean

    /** A PNG capture of the screen. */
    suspend fun screenshotPng(): ByteArray?

    /** The text lines read off the screen's pixels, or null when no reader is available. */
    suspend fun readVisibleText(): List<VisibleTextLine>?

    /** A coarse luma grid of the current frame, or null when frames can't be read. */
    suspend fun frameGrid(): FrameGrid?

    /** The app access this screen obeys; a screen without apps (a web page) has no restriction. */
    val appAccess: AppAccessView get() = AppAccessView { AppAccessState() }

    /** Throws AppAccessDenied when the screen shows an app the agent may not use. */
    suspend fun checkAppAccess() {}

    /** Waits up to [ms] for the screen to change; whether it did. */
    suspend fun awaitChange(ms: Long): Boolean {
        val before = peek()?.let { s -> s.elements.map { it.name to it.bounds } }
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            kotlinx.coroutines.delay(50)
            if (peek()?.let { s -> s.elements.map { it.name to it.bounds } } != before) return true
        }
        return false
    }

    /** The screen's state (normal, blank, loading, protected, needs a human), or null when the port can't tell. */
    suspend fun checkScreen(): ScreenCheck? = null

    // ── Acting ─────────────────────────────────────────────────────────────
    // A port that can't do an action answers it as failed with a stable reason.

    suspend fun tapRef(ref: String, snapshotId: String?): ActionResult = unsupported()
    suspend fun doubleTapRef(ref: String, snapshotId: String?): ActionResult = unsupported()
    suspend fun tapXY(x: Int, y: Int): ActionResult = unsupported()
    suspend fun doubleTapXY(x: Int, y: Int): ActionResult = unsupported()
    suspend fun back(): ActionResult = unsupported()
    /** Types [text] into the field [ref], or the focused field when [ref] is null; [submit] presses enter after. */
    suspend fun typeText(ref: String?, snapshotId: String?, text: String, submit: Boolean): ActionResult = unsupported()
    /** Taps the point ([x], [y]) and types [text] into what takes the focus. */
    suspend fun typeAt(x: Int, y: Int, text: String, submit: Boolean): ActionResult = unsupported()
    suspend fun clearText(ref: String?, snapshotId: String?): ActionResult = unsupported()
    suspend fun clearAt(x: Int, y: Int): ActionResult = unsupported()
    /** Scrolls [direction] (up, down, left, right) inside [ref], or the main scrollable when null. */
    suspend fun scroll(direction: String, ref: String?, snapshotId: String?): ActionResult = unsupported()
    /** Swipes from one pixel point to another over [durationMs]. */
    suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult = unsupported()
    suspend fun pressKey(key: KeyCombo): ActionResult = unsupported()
    /** Turns the wheel picker [ref] until it shows [value]. */
    suspend fun setWheel(ref: String, snapshotId: String?, value: String): WheelOutcome =
        WheelOutcome(reached = false, value = null, from = null, attempts = 0, method = "none", error = "unsupported")

    // ── The phone ──────────────────────────────────────────────────────────
    // Apps, links, intents, shell commands and accessibility events; a screen without a phone
    // behind it (a web page) answers them as unsupported.

    /** Opens [uri] (or the settings page of [action]) in [packageName], or in the app that handles it. */
    suspend fun openLink(packageName: String?, uri: String?, action: String?): ActionResult = unsupported()
    /** Opens the app [pkg]; [cold] restarts it first. */
    suspend fun openApp(pkg: String, cold: Boolean): ActionResult = unsupported()
    /** Opens the copy of [pkg] that lives in [user] (a clone or a work profile). */
    suspend fun openAppCopy(pkg: String, user: Int, cold: Boolean): ActionResult = unsupported()
    /** The launchable apps as (package, label). */
    suspend fun listApps(): List<Pair<String, String>> = emptyList()
    /** The launchable apps' copies in other users. */
    suspend fun appCopies(): List<AppCopy> = emptyList()
    /** Waits up to [ms] for another task to let go of [pkg] (in [user], null: the main app). */
    suspend fun awaitAppFree(pkg: String, user: Int?, ms: Long): AppWait = AppWait.Unsupported
    /** Has one of the phone's own apps do [action] from an intent. */
    suspend fun systemAction(action: SystemAction): SystemActionResult = SystemActionResult(unsupported())
    /** Opens the share page of [pkg] with [text]. */
    suspend fun shareText(pkg: String, text: String): ActionResult = unsupported()
    /** Runs a shell [command] on the phone; null when no app display is open to run it on. */
    suspend fun systemCommand(command: String): CommandOutput? = null
    /** The next accessibility event of [kind] (window, content, notification, any) within [timeoutMs]. */
    suspend fun nextEvent(kind: String, packageName: String?, timeoutMs: Long): ScreenEvent? = null
    /** The events of [kind] seen during [timeoutMs], at most [max]. */
    suspend fun watchEvents(kind: String, packageName: String?, timeoutMs: Long, max: Int): List<ScreenEvent> = emptyList()
    /** Waits up to [timeoutMs] for [condition] (appear, disappear, activity, stable) on [value]; whether it was met. */
    suspend fun waitFor(condition: String, value: String?, timeoutMs: Long): Boolean = false
    /** What the agent decided to do with apps after the task, or null when this screen keeps none. */
    val afterTask: AfterTaskMarks? get() = null

    private fun unsupported(): ActionResult = ActionResult.Failed("unsupported")
}
