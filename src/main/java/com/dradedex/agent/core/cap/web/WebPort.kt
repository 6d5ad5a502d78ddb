package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.KeyCombo
import com.dradedex.agent.core.uistate.ScreenPort
import kotlinx.serialization.json.JsonObject

/** A dialog is open on the page. */
const val DIALOG_OPEN = "dialog_open"

/** [WebPort.answerDialog] found no dialog waiting. */
const val NO_DIALOG = "no_dialog"

/** DevTools could not be reached. */
const val DEVTOOLS_UNAVAILABLE = "devtools_unavailable"

/**
 * An in-page browser session. It extends [ScreenPort], so it also offers every
 * screen action.
 *
 * Many of the browser capabilities have a default that fails structurally
 * (`devtools_unavailable`) or throws, so a port that cannot drive a browser over
 * DevTools only has to implement the core navigation, tab and read members.
 */
interface WebPort : ScreenPort {

    // ── Navigation / tabs / per-site mode ───────────────────────────────────

    /** Navigate the active tab (or open [url] in a new tab when [newTab]). */
    suspend fun navigate(url: String, newTab: Boolean): NavResult
    /**
     * Has no default, so every port must be able to list its tabs.
     */
    suspend fun tabs(): List<TabInfo>
    @Throws(WebTabHandedOver::class)
    suspend fun switchTab(tabId: String): TabInfo
    /** Close [tabId], returning whether it was open. */
    suspend fun closeTab(tabId: String): Boolean
    /**
     * Has no default, so every port must implement it.
     */
    suspend fun historyBack(): ActionResult
    /** Flip the session's emulation to [mobile], returning the **before → after**. */
    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun setSiteMode(mobile: Boolean): SiteModeResult =
        throw UnsupportedOperationException("site mode is not available")
    /**
     * Defaults to null, so a port without site mode reports no current mode instead of failing.
     */
    suspend fun siteMode(): String? = null
    /** Keep the page open (or release it) for [reason]. */
    @Throws(WebTabCrashed::class, WebTabIsUsers::class)
    suspend fun keepOpen(keep: Boolean, reason: String?): KeepOpenResult =
        throw UnsupportedOperationException("keeping a page open is not available")

    // ── Read ────────────────────────────────────────────────────────────────

    /**
     * Read the page. By default only the active page can be read: a request
     * naming a [PageRead.url] throws [UnsupportedOperationException] rather than
     * reading the wrong page; otherwise it pages through [readPage].
     */
    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun read(req: PageRead): PageText = if (req.url != null)
        /**
         * Throwing here, rather than falling back to readPage, keeps a url-targeted read from
         * returning the active page's text instead.
         */
        throw UnsupportedOperationException("background reads are not available")
    else readPage(req.maxChars, req.offset, req.lazy)

    /**
     * The paging read beneath [read]: only a window of [maxChars] from [offset]
     * is returned; page with [offset] to walk the rest.
     * [scrollLazy] controls whether a below-fold page is settled by scrolling.
     */
    suspend fun readPage(maxChars: Int, offset: Int, scrollLazy: Boolean = true): PageText

    // ── Wait ────────────────────────────────────────────────────────────────

    @Throws(DevtoolsUnavailable::class, WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun waitFor(kind: WaitKind, value: String?, timeoutMs: Long): WaitOutcome = throw DevtoolsUnavailable()

    // ── Upload / downloads / dialogs ────────────────────────────────────────

    suspend fun upload(ref: String, snapshotId: String, paths: List<String>): ActionResult
    /** Recent downloads, with their **resolved** paths. */
    suspend fun downloads(): List<DownloadInfo>
    /**
     * The default answers as if no dialog is waiting, a structured failure rather than an
     * exception.
     */
    suspend fun answerDialog(accept: Boolean, text: String?): ActionResult = ActionResult.Failed(NO_DIALOG)

    // ── Capture ─────────────────────────────────────────────────────────────

    /** Fetch back a captured response by [id]. */
    @Throws(DevtoolsUnavailable::class, WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun capture(id: String): CapturedResponse = throw DevtoolsUnavailable()
    /**
     * Like capture, this throws DevtoolsUnavailable by default, unlike the gestures below, which
     * return a failure.
     */
    @Throws(DevtoolsUnavailable::class, WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun captures(urlContains: String?, method: String?, sinceLastAction: Boolean): List<CapturedResponse> = throw DevtoolsUnavailable()

    // ── Gestures beyond tap ─────────────────────────────────────────────────

    suspend fun hover(at: WebPoint): ActionResult = ActionResult.Failed(DEVTOOLS_UNAVAILABLE)
    /**
     * Like hover, these default to a DEVTOOLS_UNAVAILABLE result rather than throwing, so a caller
     * needs no catch to handle a port without DevTools.
     */
    suspend fun drag(from: WebPoint, to: WebPoint, steps: Int): ActionResult = ActionResult.Failed(DEVTOOLS_UNAVAILABLE)
    suspend fun selectOption(ref: String, snapshotId: String, option: String): ActionResult = ActionResult.Failed(DEVTOOLS_UNAVAILABLE)
    suspend fun pressCombo(combo: KeyCombo): ActionResult = ActionResult.Failed(DEVTOOLS_UNAVAILABLE)

    // ── Scripting ───────────────────────────────────────────────────────────

    /**
     * Evaluate [script] against the **active page** with optional [args],
     * giving up after [timeoutMs].
     */
    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun evaluate(script: String, timeoutMs: Long, args: JsonObject? = null): EvalJs

    /**
     * Run a script program through [bridge]; a port without DevTools fails
     * structurally.
     */
    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun runScript(code: String, timeoutMs: Long, bridge: ScriptBridge): ScriptRun =
        ScriptRun.Failed(DEVTOOLS_UNAVAILABLE, "Page scripts need the page's DevTools connection, which is not available here.")
}
