package com.dradedex.agent.cap.phone.a11y

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.dradedex.agent.cap.phone.display.LazyDisplay
import com.dradedex.agent.core.security.VirtualDisplayImeGuard
import com.dradedex.agent.core.security.VirtualDisplayImeRequest
import com.dradedex.agent.core.security.VirtualDisplayInputPath
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.CommandOutput
import com.dradedex.agent.core.uistate.SystemAction
import com.dradedex.agent.core.uistate.SystemActionResult
import com.dradedex.agent.core.uistate.KeyCombo
import com.dradedex.agent.core.uistate.ScreenEvent
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.UnseenField
import com.dradedex.agent.core.uistate.VisibleTextLine
import com.dradedex.agent.core.visual.FrameGrid
import com.dradedex.agent.shell.IHanaShell
import com.dradedex.agent.task.ClipBackup
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The phone screen a run's tools read and drive: the run's own virtual [display], read through
 * the accessibility service [a11y] (the windows on that display) and driven through the shell
 * helper [shell] (taps, swipes, keys and activity starts on that display), so the user's own
 * screen is left alone. The app the run opened last is its [target].
 */
class AndroidScreen(
    val a11y: ScreenAccessibility,
    val shell: IHanaShell,
    val display: LazyDisplay,
    /** The helper as it is now: a fresh one after the one this screen was opened with died. */
    val shellProvider: () -> IHanaShell?,
    private val packageManager: PackageManager,
    private val ownPackage: String,
    /** Other runs work beside this one: an app is reserved for this run before it is opened. */
    val checkOtherTasks: Boolean = false,
    /** Reserves [pkg] (in user, null: the main one) for this run; false while another run holds it. */
    private val claim: suspend (pkg: String, user: Int?) -> Boolean = { _, _ -> true },
    /** Called before an app is opened on the display, and when that opening failed. */
    val beforeOpen: (pkg: String, user: Int?) -> Unit = { _, _ -> },
    val notOpened: (pkg: String, user: Int?) -> Unit = { _, _ -> },
    /** Keeps the user's clipboard text while a paste holds the clipboard, so a crash can put it back. */
    private val clipBackup: ClipBackup? = null,
) : ScreenPort {

    /** The app a run opened on its display: its package, its task and the user it runs as. */
    data class TargetApp(val packageName: String, val taskId: Int, val user: Int?)

    internal val _target = MutableStateFlow<TargetApp?>(null)
    val target: StateFlow<TargetApp?> = _target.asStateFlow()

    /** The package the run means to work in, once an opening declared it. */
    @Volatile
    var targetPackage: String? = null

    /** The user a copy of the target was asked for; null is the main user. */
    @Volatile
    var requestedUser: Int? = null

    val settingsPackage = SETTINGS_PACKAGE

    /** Packages that show a chooser for a link rather than handle it. */
    val systemPickers: Set<String> = SYSTEM_PICKERS

    val activeShell: IHanaShell get() = shell

    val hasDisplay: Boolean get() = display.current != null

    /** The display id, or -1 before the display is made. */
    val displayId: Int get() = display.current?.displayId ?: -1

    private val accessed = LinkedHashSet<String>()
    @Volatile
    private var lastRead: ScreenRead? = null
    private var reads = 0

    /** The apps this run had in front on its display, in the order it first met them. */
    fun accessPackages(): List<String> = synchronized(accessed) { accessed.toList() }

    private fun noteAccess(pkg: String?) {
        if (pkg != null && pkg != ownPackage) synchronized(accessed) { accessed += pkg }
    }

    /** The accessibility windows of this run's display. */
    fun windows(): List<AccessibilityWindowInfo> {
        val id = displayId
        if (id < 0) return emptyList()
        return a11y.windowsOnAllDisplays.get(id).orEmpty()
    }

    fun treeHash(): Long = ScreenReader.hash(windows())

    /** The luma signature of the display's latest frame; empty while it has none. */
    fun frameSignature(): IntArray = display.current?.latestSignature() ?: IntArray(0)

    suspend fun reserve(pkg: String): Boolean = claim(pkg, requestedUser)

    /** The package that handles the link ([action], [uri]) by default, or the chooser when several do. */
    fun linkHandler(action: String?, uri: String?): String? {
        if (action == null && uri == null) return null
        val intent = Intent(action ?: Intent.ACTION_VIEW).apply { uri?.let { data = Uri.parse(it) } }
        return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    }

    /** The link's handler when the start may be bound to it: one app, not a chooser. */
    fun allowedLinkHandler(action: String?, uri: String?): String? =
        linkHandler(action, uri)?.takeIf { it !in systemPickers }

    /** Links start in the current user, so their tasks name no other user. */
    fun userOf(taskId: Int): Int? = null

    fun hintLinkElsewhere(shown: String?, expected: String): String =
        "The link did not open in $expected; ${shown ?: "no app"} is in front."

    fun ok(changed: Boolean? = null, hint: String? = null): ActionResult = ActionResult.Ok(changed = changed, hint = hint)

    /** Matches the events of [kind] (window, content, notification; any other kind matches all) from [packageName]. */
    fun nextEventMatcher(packageName: String?, kind: String?): (AccessibilityEvent) -> Boolean = { e ->
        val kindOk = when (kind) {
            "window" -> e.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || e.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED
            "content" -> e.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
            "notification" -> e.eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
            else -> true
        }
        kindOk && (packageName == null || e.packageName?.toString() == packageName)
    }

    /** The next notification posted by [packageName] (any app when null), from any display. */
    suspend fun nextEventNotification(packageName: String?): ScreenEvent {
        val e = a11y.events().first(nextEventMatcher(packageName, "notification"))
        return ScreenEvent(AccessibilityEvent.eventTypeToString(e.eventType), e.packageName?.toString(), e.text.joinToString(" ").take(2000))
    }

    // ── Reading ───────────────────────────────────────────────────────────

    private suspend fun read(): ScreenRead {
        val d = display.get()
        return ScreenReader.read(windows(), d.width, d.height).also {
            lastRead = it
            noteAccess(it.topPackage)
        }
    }

    override suspend fun snapshot(): ScreenSnapshot {
        val r = read()
        val d = display.get()
        return ScreenSnapshot(
            snapshotId = "a${synchronized(accessed) { ++reads }}",
            packageName = r.topPackage,
            elements = r.entries.map { it.element },
            width = d.width,
            height = d.height,
            windows = r.windows,
            hasWindow = r.anyAppWindow,
        )
    }

    override suspend fun peek(): ScreenSnapshot? = if (!hasDisplay) null else snapshot()

    override suspend fun waitStable(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        while (a11y.quietForMs() < ChangeWait.QUIET_MS && System.currentTimeMillis() < deadline) delay(ChangeWait.POLL_MS)
    }

    /** A secure window shows black frames while its tree is there. */
    override suspend fun isProtected(): Boolean =
        display.current?.latestIsBlack() == true && windows().any { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }

    override suspend fun screenshotPng(): ByteArray? = display.get().latestFramePng()

    override suspend fun readVisibleText(): List<VisibleTextLine>? {
        display.get()
        val before = readVisibleTextSignature()
        val lines = readVisibleTextOcr() ?: return null
        // A frame that moved during the read is read once more after it settles.
        if (before.contentEquals(readVisibleTextSignature())) return lines
        readVisibleTextDelay(ChangeWait.QUIET_MS)
        return readVisibleTextOcr() ?: lines
    }

    override suspend fun frameGrid(): FrameGrid? = display.get().latestFrameGrid()

    // ── Acting ────────────────────────────────────────────────────────────

    private fun entry(ref: String): NodeEntry? = lastRead?.entries?.firstOrNull { it.element.ref == ref }

    /** Waits for the screen to move after an input; whether it did. */
    private suspend fun changedSince(hash: Long, frame: IntArray): Boolean =
        ChangeWait.awaitStableChange(
            now = System::currentTimeMillis,
            sleep = { delay(it) },
            frame = { frameSignature().takeIf { it.isNotEmpty() } },
            quietForMs = a11y::quietForMs,
            treeChanged = { treeHash() != hash },
            beforeFrame = frame.takeIf { it.isNotEmpty() },
        )

    private suspend fun input(send: (Int) -> Boolean): ActionResult {
        val id = display.get().displayId
        val hash = treeHash()
        val frame = frameSignature()
        if (!send(id)) return ActionResult.Failed("input_failed")
        return ok(changed = changedSince(hash, frame))
    }

    override suspend fun tapRef(ref: String, snapshotId: String?): ActionResult {
        val e = entry(ref)?.element ?: return ActionResult.Failed("element_not_found")
        return tapXY(e.centerX, e.centerY)
    }

    override suspend fun tapXY(x: Int, y: Int): ActionResult = input { shell.tap(it, x, y) }

    override suspend fun doubleTapXY(x: Int, y: Int): ActionResult = input { shell.tap(it, x, y) && shell.tap(it, x, y) }

    override suspend fun doubleTapRef(ref: String, snapshotId: String?): ActionResult {
        val e = entry(ref)?.element ?: return ActionResult.Failed("element_not_found")
        return doubleTapXY(e.centerX, e.centerY)
    }

    override suspend fun back(): ActionResult {
        display.get()
        val hash = treeHash()
        val frame = frameSignature()
        if (!pressKeyAction(KeyEvent.KEYCODE_BACK)) return ActionResult.Failed("input_failed")
        return ok(changed = changedSince(hash, frame))
    }

    override suspend fun pressKey(key: KeyCombo): ActionResult {
        display.get()
        if (!pressKeyAction(key.key.androidKeyCode)) return ActionResult.Failed("input_failed")
        return ok()
    }

    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult =
        input { shell.swipe(it, intArrayOf(x1, x2), intArrayOf(y1, y2), durationMs) }

    override suspend fun scroll(direction: String, ref: String?, snapshotId: String?): ActionResult {
        val d = display.get()
        val box = ref?.let { entry(it)?.element?.bounds } ?: listOf(0, 0, d.width, d.height)
        val cx = (box[0] + box[2]) / 2
        val cy = (box[1] + box[3]) / 2
        val dx = (box[2] - box[0]) / 3
        val dy = (box[3] - box[1]) / 3
        // The finger moves against the direction the content should come from.
        return when (direction) {
            "down" -> swipe(cx, cy + dy, cx, cy - dy, SCROLL_MS)
            "up" -> swipe(cx, cy - dy, cx, cy + dy, SCROLL_MS)
            "right" -> swipe(cx + dx, cy, cx - dx, cy, SCROLL_MS)
            "left" -> swipe(cx - dx, cy, cx + dx, cy, SCROLL_MS)
            else -> ActionResult.Failed("bad_direction")
        }
    }

    private fun focusedField(): AccessibilityNodeInfo? =
        windows().firstNotNullOfOrNull { it.root?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) }

    override suspend fun typeText(ref: String?, snapshotId: String?, text: String, submit: Boolean): ActionResult {
        display.get()
        val node = if (ref != null) entry(ref)?.node ?: return ActionResult.Failed("element_not_found") else focusedField()
        return typeInto(node, text, submit, atPoint = false)
    }

    private fun imeWindow(): AccessibilityWindowInfo? = windows().firstOrNull { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }

    /** The visible text lines outside the keyboard, which shows what is typed in its suggestions. */
    private suspend fun textOutsideIme(ime: AccessibilityWindowInfo?): List<VisibleTextLine>? =
        readVisibleText()?.let { lines ->
            UnseenField.outside(lines, ime?.let { Rect().also(it::getBoundsInScreen) }?.let { listOf(it.left, it.top, it.right, it.bottom) })
        }

    /**
     * Types [text] into [node] (null: a field the tree does not show) along the input paths the
     * guard allows on this display: the node's set-text, else a paste, whose effect is read off
     * the screen.
     */
    private suspend fun typeInto(node: AccessibilityNodeInfo?, text: String, submit: Boolean, atPoint: Boolean): ActionResult {
        if (node == null && text.isEmpty()) return ActionResult.Failed("no_focused_field")
        val clipboard = a11y.getSystemService(ClipboardManager::class.java)
        val plan = VirtualDisplayImeGuard.decideInputPlan(VirtualDisplayImeRequest(
            sdkInt = Build.VERSION.SDK_INT, displayId = displayId, isPasswordField = node?.isPassword == true,
            hasAccessibilityNode = node != null, clipboardAvailable = clipboard != null,
            imeVisibleOnTargetDisplay = imeWindow() != null,
        ))
        for (path in plan.orderedPaths) {
            val result = when (path) {
                VirtualDisplayInputPath.SHORTCUT -> {
                    val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) }
                    ok().takeIf { node!!.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args) }
                }
                VirtualDisplayInputPath.PASTE_KEY, VirtualDisplayInputPath.CLIPBOARD ->
                    paste(node, text, clipboard!!, byKey = path == VirtualDisplayInputPath.PASTE_KEY, plan.clearClipboardAfterPaste, atPoint)
                VirtualDisplayInputPath.HAND_TO_USER -> ActionResult.Failed(path.wire)
                // This screen has no keyboard of its own to type with.
                VirtualDisplayInputPath.IME -> null
            } ?: continue
            if (result is ActionResult.Ok && submit && !pressKeyAction(KeyEvent.KEYCODE_ENTER)) return ActionResult.Failed("input_failed")
            return result
        }
        return ActionResult.Failed("not_editable")
    }

    /** Pastes [text] through the clipboard, by the paste key or the node's paste; null when it could not be sent. */
    private suspend fun paste(node: AccessibilityNodeInfo?, text: String, clipboard: ClipboardManager, byKey: Boolean, clear: Boolean, atPoint: Boolean): ActionResult? {
        if (!byKey && node == null) return null
        val before = textOutsideIme(imeWindow())
        val hash = treeHash()
        val frame = frameSignature()
        val original = clipboard.primaryClip
        original?.getItemAt(0)?.coerceToText(a11y)?.let { clipBackup?.save(it.toString(), text) }
        clipboard.setPrimaryClip(ClipData.newPlainText(ownPackage, text))
        val sent = if (byKey) {
            node?.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
            pressKeyAction(KeyEvent.KEYCODE_PASTE)
        } else node!!.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        val changed = sent && changedSince(hash, frame)
        if (clear) {
            // The user's own clipboard comes back; with none, ours is emptied.
            if (original != null) clipboard.setPrimaryClip(original) else clipboard.clearPrimaryClip()
            clipBackup?.clear()
        }
        if (!sent) return null
        val ime = imeWindow()
        return UnseenField.typed(text, before, textOutsideIme(ime), changed, keyboardUp = ime != null, atPoint = atPoint)
    }

    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult = typeText(ref, snapshotId, "", false)

    /** The app in front when it took the run away from the app it opened; null while it stays there. */
    private fun switchedAway(): AppSwitch.Switch? {
        val t = target.value
        return AppSwitch.switchedTo(
            target = targetPackage,
            current = ScreenReader.topPackage(windows()),
            sameTask = { t != null && runCatching { shell.topTaskId(displayId) }.getOrDefault(-1) == t.taskId },
            partOfTask = systemPickers,
            settingsPage = { it == settingsPackage },
        )
    }

    override suspend fun typeAt(x: Int, y: Int, text: String, submit: Boolean): ActionResult {
        val tapped = tapXY(x, y)
        if (tapped !is ActionResult.Ok) return tapped
        switchedAway()?.let { return UnseenField.tapSwitched(it.packageName) }
        // The field under the point is what the tap focused.
        val field = read().entries.lastOrNull { e ->
            e.element.editable && e.element.bounds.let { x in it[0] until it[2] && y in it[1] until it[3] }
        }
        return typeInto(field?.node ?: focusedField(), text, submit, atPoint = true)
    }

    override suspend fun systemCommand(command: String): CommandOutput? {
        val r = shell.runCommand(display.get().displayId, command) ?: return null
        return CommandOutput(r.getInt("code"), r.getString("out").orEmpty())
    }

    /** Starts the system's intent for [action] on the display, in the app that handles it. */
    override suspend fun systemAction(action: SystemAction): SystemActionResult {
        val intent = when (action) {
            is SystemAction.SetTimer -> Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, action.seconds).putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                .apply { action.label?.let { putExtra(AlarmClock.EXTRA_MESSAGE, it) } }
            SystemAction.ShowAlarms -> Intent(AlarmClock.ACTION_SHOW_ALARMS)
            is SystemAction.AddCalendarEvent -> Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, action.title)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, action.startMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, action.endMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, action.allDay)
                .apply {
                    action.location?.let { putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
                    action.description?.let { putExtra(CalendarContract.Events.DESCRIPTION, it) }
                }
        }
        val pkg = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        intent.`package` = pkg?.takeIf { it !in systemPickers }
        val res = shell.startIntent(display.get().displayId, intent)
        val result = intentResult(res)
        val top = ScreenReader.topPackage(windows())
        return SystemActionResult(result, handledBy = pkg.takeIf { res == 0 }, showing = res == 0 && top != null && top == pkg)
    }

    /** Opens [pkg]'s share page with [text] on the display (a plain-text send intent). */
    override suspend fun shareText(pkg: String, text: String): ActionResult =
        intentResult(shell.startIntent(display.get().displayId,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage(pkg)))

    /** The helper's answer to an intent start, waiting for the screen to settle when it started. */
    private suspend fun intentResult(res: Int): ActionResult = when (res) {
        0 -> ok().also { waitStable(1000L) }
        1 -> ActionResult.Failed("app_in_use_by_user")
        5 -> ActionResult.Failed("no_app_handles_it")
        7 -> IN_USE_BY_OTHER
        else -> ActionResult.Failed("launch_failed")
    }

    override suspend fun openLink(packageName: String?, uri: String?, action: String?): ActionResult =
        openLinkAction(packageName, action, uri).also { noteAccess(target.value?.packageName) }

    /** Brings [pkg] in front on the display: its launcher entry is started there. */
    override suspend fun openApp(pkg: String, cold: Boolean): ActionResult =
        openLinkAction(pkg, Intent.ACTION_MAIN, null).also { noteAccess(target.value?.packageName) }

    override suspend fun listApps(): List<Pair<String, String>> = launchableApps(packageManager, ownPackage)

    override suspend fun appCopies(): List<AppCopy> = AppCopyReader.read(shell, listApps()).orEmpty()

    /** Starts the launcher entry of [pkg]'s copy in [user] on the display (`am start --user`; [cold]: stopped first). */
    override suspend fun openAppCopy(pkg: String, user: Int, cold: Boolean): ActionResult {
        requestedUser = user
        if (checkOtherTasks && !reserve(pkg)) return IN_USE_BY_OTHER
        val disp = display.get().displayId
        beforeOpen(pkg, user)
        val r = shell.runCommand(disp, "am start --user $user --display $disp${if (cold) " -S" else ""} " +
            "-a ${Intent.ACTION_MAIN} -c ${Intent.CATEGORY_LAUNCHER} -p $pkg")
        if (r == null || r.getInt("code") != 0 || "Error" in r.getString("out").orEmpty()) {
            notOpened(pkg, user)
            return ActionResult.Failed("launch_failed")
        }
        waitStable(1000L)
        targetPackage = pkg
        _target.value = TargetApp(pkg, runCatching { shell.topTaskId(disp) }.getOrDefault(-1), user)
        noteAccess(pkg)
        return ok()
    }

    override suspend fun nextEvent(kind: String, packageName: String?, timeoutMs: Long): ScreenEvent? =
        nextEventTimeout(kind, timeoutMs, packageName)

    companion object {
        val IN_USE_BY_OTHER: ActionResult = ActionResult.Failed("app_in_use_by_other_task")
        const val SETTINGS_PACKAGE = "com.android.settings"
        val SYSTEM_PICKERS = setOf("android", "com.android.intentresolver")
        private const val SCROLL_MS = 300L
    }
}
