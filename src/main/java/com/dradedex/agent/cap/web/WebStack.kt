package com.dradedex.agent.cap.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dradedex.agent.cap.web.cdp.CdpConnection
import com.dradedex.agent.cap.web.cdp.CdpError
import com.dradedex.agent.cap.web.cdp.CdpPage
import com.dradedex.agent.cap.web.cdp.WebDevtools
import com.dradedex.agent.core.cap.web.DevtoolsUnavailable
import com.dradedex.agent.core.cap.web.DownloadInfo
import com.dradedex.agent.core.cap.web.EvalJs
import com.dradedex.agent.core.cap.web.NavResult
import com.dradedex.agent.core.cap.web.PageScriptProtocol
import com.dradedex.agent.core.cap.web.PageText
import com.dradedex.agent.core.cap.web.ScriptBridge
import com.dradedex.agent.core.cap.web.ScriptRun
import com.dradedex.agent.core.cap.web.SiteModeResult
import com.dradedex.agent.core.cap.web.TabInfo
import com.dradedex.agent.core.cap.web.WaitKind
import com.dradedex.agent.core.cap.web.WaitOutcome
import com.dradedex.agent.core.cap.web.WebPort
import com.dradedex.agent.core.cap.web.WebTabHandedOver
import com.dradedex.agent.core.cap.web.WebUrlPolicy
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.UiElement
import com.dradedex.agent.core.uistate.VisibleTextLine
import com.dradedex.agent.core.uistate.normalize
import com.dradedex.agent.core.visual.FrameGrid
import com.dradedex.agent.core.workspace.SandboxTree
import com.dradedex.agent.core.workspace.WorkspaceFileGate
import com.dradedex.agent.takeover.HandoverActivity
import com.dradedex.agent.web.WebTakeoverActivity
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File

/**
 * The pages of one task run, driven over the devtools protocol: its own tabs plus a tab the
 * user's browser lends it. It is the run's [WebPort], so the web tools act on its active tab.
 */
class WebStack(
    private val context: Context,
    private val devtools: WebDevtools,
    /** The task this stack belongs to. */
    val key: Int,
    private val width: Int,
    private val height: Int,
    private val densityDpi: Int,
    private val workspace: Workspace? = null,
) : WebPort {
    /** The conversation's workspace folder, its file gate and the sandbox tree. */
    data class Workspace(val dir: File, val gate: WorkspaceFileGate, val tree: SandboxTree)

    private val lock = Mutex()
    private var cdp: CdpConnection? = null
    private val pages = LinkedHashMap<String, CdpPage>()
    private var active: String? = null
    private var borrowed: WebTab? = null
    private var touches: () -> Int = { 0 }
    private var touchesAtHandover = 0
    private var mobile = true
    private var elements: Map<String, UiElement> = emptyMap()
    private var snapshots = 0
    private var scripts = 0

    /** The page is with the user (takeover). */
    @Volatile var handedOver: Boolean = false
        private set

    /** The active tab is the one the user's browser lent. */
    val onBorrowedTab: Boolean get() = borrowed != null && borrowed?.id == active

    /** A tab is open to show. */
    val hasVisibleTab: Boolean get() = active != null

    /** The frames of the active tab. */
    val host = Host()

    inner class Host {
        /** The active tab's current frame, or null when there is none. */
        suspend fun latestFrame(): Bitmap? {
            val png = runCatching { screenshotPng() }.getOrNull() ?: return null
            return BitmapFactory.decodeByteArray(png, 0, png.size)
        }
    }

    private suspend fun connection(): CdpConnection =
        cdp?.takeIf { it.isOpen } ?: runCatching { cdp?.close(); devtools.connect() }.getOrElse { throw DevtoolsUnavailable() }
            .also { cdp = it }

    /** The active tab, attaching to a lent one on first use. */
    private suspend fun page(): CdpPage = lock.withLock {
        val id = active ?: throw DevtoolsUnavailable()
        if (handedOver) throw WebTabHandedOver(id)
        pages[id] ?: CdpPage.attach(connection(), id).also {
            pages[id] = it
            it.emulate(mobile, width, height, densityDpi / 160.0)
        }
    }

    // ── The user's browser lends a tab ────────────────────────────────────

    fun setBorrowedTouches(count: () -> Int) { touches = count }

    /** Takes [lent] as the active tab; false while the page is with the user. */
    fun borrow(lent: WebTab): Boolean {
        if (handedOver) return false
        borrowed = lent
        active = lent.id
        return true
    }

    /** Hands [lent] back: the stack lets go of it and returns to its own last tab. */
    fun giveBack(lent: WebTab) {
        if (borrowed?.id != lent.id) return
        borrowed = null
        pages.remove(lent.id)?.let { page -> kotlinx.coroutines.runBlocking { page.detach() } }
        if (active == lent.id) active = pages.keys.lastOrNull()
    }

    /** The user's browser replaced [previous] with [next]. */
    fun swapBorrowed(previous: WebTab, next: WebTab) {
        if (borrowed?.id != previous.id) return
        pages.remove(previous.id)?.let { page -> kotlinx.coroutines.runBlocking { page.detach() } }
        borrowed = next
        if (active == previous.id) active = next.id
    }

    /** [lent] becomes one of the stack's own tabs. */
    fun adopt(lent: WebTab): Boolean {
        if (borrowed?.id != lent.id) return false
        borrowed = null
        return true
    }

    // ── Takeover ────────────────────────────────────────────────────────

    /**
     * Shows the active page to the user on the takeover page for [reason] with [message]; false
     * when there is no page to show.
     */
    suspend fun showForTakeover(
        reason: String,
        message: String,
        key: Int,
        actions: WebHandover.TaskActions,
        waitKey: () -> String?,
    ): Boolean {
        val url = runCatching { page().tab().url }.getOrNull() ?: return false
        handedOver = true
        touchesAtHandover = touches()
        context.startActivity(
            Intent(context, WebTakeoverActivity::class.java)
                .putExtra(WebHandover.EXTRA_HOST, url)
                .putExtra(WebHandover.EXTRA_REASON, reason)
                .putExtra(WebHandover.EXTRA_MESSAGE, message)
                .putExtra(WebHandover.EXTRA_TASK, key)
                .putExtra(WebHandover.EXTRA_WAIT, waitKey())
                .putExtra(WebHandover.EXTRA_RUN, actions.runKey)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return true
    }

    /** The page comes back from the user; [loggedIn] notes the site as signed in by them. */
    suspend fun returnFromTakeover(loggedIn: Boolean): HandoverActivity {
        handedOver = false
        val url = runCatching { page().tab().url }.getOrNull()
        if (loggedIn) WebUrlPolicy.host(url)?.let { WebSites.registry(context).noteLogin(it, byUser = true) }
        return HandoverActivity(inputCount = (touches() - touchesAtHandover).coerceAtLeast(0), stoppedAt = url)
    }

    // ── WebPort ─────────────────────────────────────────────────────────

    override suspend fun navigate(url: String, newTab: Boolean): NavResult {
        if (newTab || active == null) {
            val page = CdpPage.open(connection(), url)
            lock.withLock {
                pages[page.targetId] = page
                active = page.targetId
            }
            page.emulate(mobile, width, height, densityDpi / 160.0)
            val tab = page.tab()
            return NavResult(tab.id, tab.url, tab.title, newTab = true)
        }
        val tab = page().navigate(url)
        return NavResult(tab.id, tab.url, tab.title, newTab = false)
    }

    override suspend fun tabs(): List<TabInfo> = pages.values.map {
        val tab = it.tab()
        TabInfo(tab.id, tab.url, tab.title, tab.id == active)
    }

    override suspend fun switchTab(tabId: String): TabInfo {
        if (tabId !in pages && tabId != borrowed?.id) throw IllegalArgumentException("no tab $tabId")
        active = tabId
        val tab = page().tab()
        return TabInfo(tab.id, tab.url, tab.title, true)
    }

    override suspend fun closeTab(tabId: String): Boolean {
        val page = lock.withLock { pages.remove(tabId) } ?: return false
        if (tabId == borrowed?.id) page.detach() else page.close()
        if (active == tabId) active = pages.keys.lastOrNull()
        return true
    }

    override suspend fun historyBack(): ActionResult =
        if (page().back()) ActionResult.Ok(changed = true) else ActionResult.Failed("no_history")

    override suspend fun setSiteMode(mobile: Boolean): SiteModeResult {
        val before = siteMode()
        this.mobile = mobile
        page().emulate(mobile, width, height, densityDpi / 160.0)
        return SiteModeResult(before, siteMode())
    }

    override suspend fun siteMode(): String = if (mobile) "mobile" else "desktop"

    override suspend fun readPage(maxChars: Int, offset: Int, scrollLazy: Boolean): PageText {
        val page = page()
        if (scrollLazy) {
            page.evaluate("window.scrollTo(0, document.body ? document.body.scrollHeight : 0); true")
            delay(IDLE_MS)
            page.evaluate("window.scrollTo(0, 0); true")
        }
        val all = page.evaluate("document.body ? document.body.innerText : ''").content
        val tab = page.tab()
        return PageText(all.drop(offset).take(maxChars), tab.url, tab.title, offset.coerceAtMost(all.length), all.length)
    }

    override suspend fun waitFor(kind: WaitKind, value: String?, timeoutMs: Long): WaitOutcome {
        val page = page()
        val start = System.currentTimeMillis()
        val text = "document.body ? document.body.innerText : ''"
        var met: Boolean
        var quietSince = start
        var lastLength = -1
        while (true) {
            met = when (kind) {
                WaitKind.TEXT_PRESENT -> page.evaluate(text).content.contains(value.orEmpty())
                WaitKind.TEXT_ABSENT -> !page.evaluate(text).content.contains(value.orEmpty())
                WaitKind.URL_CONTAINS -> page.evaluate("location.href").content.contains(value.orEmpty())
                WaitKind.NETWORK_IDLE -> {
                    val n = page.evaluate("document.readyState === 'complete' ? performance.getEntriesByType('resource').length : -1")
                        .content.toDoubleOrNull()?.toInt() ?: -1
                    val now = System.currentTimeMillis()
                    if (n < 0 || n != lastLength) { lastLength = n; quietSince = now }
                    n >= 0 && now - quietSince >= IDLE_MS
                }
            }
            val waited = System.currentTimeMillis() - start
            if (met || waited >= timeoutMs) return WaitOutcome(met, waited, page.evaluate("location.href").content)
            delay(100)
        }
    }

    override suspend fun upload(ref: String, snapshotId: String, paths: List<String>): ActionResult {
        val dir = workspace?.dir ?: return ActionResult.Failed("no_workspace")
        val files = paths.map { File(dir, it.removePrefix("/workspace/").removePrefix("/")) }
        val root = dir.canonicalFile.toPath()
        files.firstOrNull { !it.isFile || !it.canonicalFile.toPath().startsWith(root) }?.let { return ActionResult.Failed("file_not_found", it.name) }
        val index = elements[ref]?.let { ref.removePrefix("@e").toInt() - 1 } ?: return ActionResult.Failed("stale_ref")
        val page = page()
        val handle = page.call("Runtime.evaluate", buildJsonObject {
            put("expression", "Array.from(document.querySelectorAll('$INTERACTIVE')).filter(e => { const r = e.getBoundingClientRect(); return r.width > 0 && r.height > 0; })[$index]")
        })["result"]?.jsonObject?.get("objectId")?.jsonPrimitive?.contentOrNull ?: return ActionResult.Failed("stale_ref")
        page.call("DOM.setFileInputFiles", buildJsonObject {
            put("objectId", handle)
            put("files", buildJsonArray { files.forEach { add(JsonPrimitive(it.absolutePath)) } })
        })
        return ActionResult.Ok(changed = true)
    }

    override suspend fun downloads(): List<DownloadInfo> {
        val dir = File(workspace?.dir ?: return emptyList(), "downloads")
        return dir.listFiles().orEmpty().filter { it.isFile }.sortedByDescending { it.lastModified() }
            .map { DownloadInfo(it.name, "/workspace/downloads/${it.name}", it.length(), null) }
    }

    override suspend fun evaluate(script: String, timeoutMs: Long, args: JsonObject?): EvalJs {
        val expression = if (args == null) script else "((args) => ($script))($args)"
        return try {
            withTimeoutOrNull(timeoutMs) { EvalJs(page().evaluate(expression).json) } ?: EvalJs(null, "timeout")
        } catch (e: CdpError) {
            EvalJs(null, e.message)
        }
    }

    /**
     * Runs [code] in a world of its own beside the page (the prelude of [PageScriptProtocol]),
     * answering its `hana.*` calls: reads of the page in the reader world, the rest through
     * [bridge], until it returns, throws or [timeoutMs] passes.
     */
    override suspend fun runScript(code: String, timeoutMs: Long, bridge: ScriptBridge): ScriptRun = coroutineScope {
        val page = page()
        val run = ++scripts
        val frame = page.call("Page.getFrameTree")["frameTree"]!!.jsonObject["frame"]!!.jsonObject["id"]!!.jsonPrimitive.content
        fun world(prefix: String) = suspend {
            page.call("Page.createIsolatedWorld", buildJsonObject {
                put("frameId", frame); put("worldName", "$prefix$key-$run"); put("grantUniveralAccess", false)
            }).getValue("executionContextId").jsonPrimitive.content.toInt()
        }
        val script = world(PageScriptProtocol.WORLD_PREFIX)()
        val reader = world(PageScriptProtocol.READER_WORLD_PREFIX)()
        suspend fun eval(ctx: Int, expression: String, wait: Long = 30_000) = page.call("Runtime.evaluate", buildJsonObject {
            put("expression", expression); put("contextId", ctx); put("returnByValue", true); put("awaitPromise", true)
        }, wait)
        eval(script, PageScriptProtocol.PRELUDE)
        eval(reader, PageScriptProtocol.READER)
        val running = async { eval(script, PageScriptProtocol.run(code), timeoutMs + 5_000) }
        val served = async {
            while (true) {
                val payload = eval(script, PageScriptProtocol.TAKE, timeoutMs + 5_000)["result"]?.jsonObject?.get("value")
                    ?.let { it as? JsonPrimitive }?.contentOrNull ?: break
                val call = PageScriptProtocol.parseCall(payload) ?: continue
                if (call.op == "log") {
                    bridge.log((call.args["text"] as? JsonPrimitive)?.contentOrNull.orEmpty())
                    continue
                }
                val refused = bridge.admit(call.op)
                val answer = when {
                    refused != null -> buildJsonObject { put("ok", false); put("error", refused) }
                    call.op in READER_OPS -> eval(reader, PageScriptProtocol.read(readSpec(call.op, call.args)))["result"]
                        ?.jsonObject?.get("value") as? JsonObject ?: buildJsonObject { put("ok", false); put("error", "read_failed") }
                    else -> bridge.call(call)
                }
                eval(script, PageScriptProtocol.settle(call.id, answer))
            }
        }
        val result = withTimeoutOrNull(timeoutMs) { running.await() }
        runCatching { eval(script, PageScriptProtocol.END) }
        served.await()
        if (result == null) {
            running.cancel()
            return@coroutineScope ScriptRun.Failed("timeout", "The script ran past its ${timeoutMs} ms.")
        }
        result["exceptionDetails"]?.jsonObject?.let {
            val (message, line) = PageScriptProtocol.error(it)
            return@coroutineScope ScriptRun.Failed("script_error", message, line)
        }
        ScriptRun.Done(result["result"]?.jsonObject?.get("value")?.let { it as? JsonPrimitive }?.contentOrNull)
    }

    private fun readSpec(op: String, args: JsonObject): JsonObject = buildJsonObject {
        put("mode", when (op) { "query" -> "one"; "queryAll" -> "all"; else -> "text" })
        put("selector", (args["selector"] as? JsonPrimitive)?.contentOrNull ?: "body")
        put("limit", (args["limit"] as? JsonPrimitive)?.intOrNull ?: 50)
        put("maxChars", (args["maxChars"] as? JsonPrimitive)?.intOrNull ?: 4000)
        put("fields", buildJsonArray { listOf("text", "attrs", "value", "box").forEach { add(JsonPrimitive(it)) } })
    }

    // ── ScreenPort ──────────────────────────────────────────────────────

    override suspend fun snapshot(): ScreenSnapshot {
        val page = page()
        val tab = page.tab()
        val found = page.elements().map {
            val x = (it.x * scale).toInt()
            val y = (it.y * scale).toInt()
            UiElement(it.ref, it.role, it.name, x, y, listOf(x.normalize(width), y.normalize(height)).let { p -> p + p }, clickable = true)
        }
        elements = found.associateBy { it.ref }
        return ScreenSnapshot(
            snapshotId = "w${++snapshots}",
            packageName = null,
            elements = found,
            width = width,
            height = height,
            hasWindow = true,
            web = ScreenSnapshot.WebFacts(tab.url, tab.title, tab.id),
        )
    }

    override suspend fun tapRef(ref: String, snapshotId: String?): ActionResult {
        val e = elements[ref] ?: return ActionResult.Failed("stale_ref")
        return tapXY(e.centerX, e.centerY)
    }

    /**
     * Taps at screen pixel ([x], [y]); the page takes CSS pixels. A change of the page's text
     * (which the element list doesn't hold) is reported as changed; else the change is not known.
     */
    override suspend fun tapXY(x: Int, y: Int): ActionResult {
        val page = page()
        suspend fun text() = runCatching { page.evaluate("document.body ? document.body.innerText : ''").content }.getOrNull()
        val before = text()
        page.tap(x / scale, y / scale)
        return ActionResult.Ok(changed = (text() != before).takeIf { it })
    }

    /** Screen pixels per CSS pixel: the display's density while the page is shown as a phone's. */
    private val scale: Double get() = if (mobile) densityDpi / 160.0 else 1.0

    override suspend fun peek(): ScreenSnapshot? = if (active == null || handedOver) null else snapshot()

    override suspend fun waitStable(ms: Long) {
        withTimeoutOrNull(ms) {
            while (page().evaluate("document.readyState").content != "complete") delay(100)
        }
    }

    override suspend fun isProtected(): Boolean = false

    override suspend fun screenshotPng(): ByteArray = page().screenshotPng()

    override suspend fun readVisibleText(): List<VisibleTextLine>? = null

    override suspend fun frameGrid(): FrameGrid? = null

    /** Closes the stack's own tabs and lets go of a lent one. */
    suspend fun close() {
        val all = lock.withLock { pages.toMap().also { pages.clear(); active = null } }
        for ((id, page) in all) if (id == borrowed?.id) page.detach() else page.close()
        borrowed = null
        cdp?.close()
        cdp = null
    }

    companion object {
        private const val IDLE_MS = 500L
        private const val INTERACTIVE = "a,button,input,select,textarea,[role=button],[onclick]"
        private val READER_OPS = setOf("query", "queryAll", "text")

        /** The web stack of task [key] on the app's devtools link, sized to the display. */
        fun create(context: Context, key: Int, width: Int, height: Int, densityDpi: Int, workspace: Workspace?): WebStack {
            val owner = context.applicationContext as WebOwner
            return WebStack(context.applicationContext, owner.webDevtools, key, width, height, densityDpi, workspace)
        }
    }
}
