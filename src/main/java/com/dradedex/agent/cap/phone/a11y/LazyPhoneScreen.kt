package com.dradedex.agent.cap.phone.a11y

import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.AfterTaskMarks
import com.dradedex.agent.core.uistate.AppAccessView
import com.dradedex.agent.core.uistate.AppWait
import com.dradedex.agent.core.uistate.CommandOutput
import com.dradedex.agent.core.uistate.KeyCombo
import com.dradedex.agent.core.uistate.ScreenCheck
import com.dradedex.agent.core.uistate.ScreenEvent
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.SystemAction
import com.dradedex.agent.core.uistate.SystemActionResult
import com.dradedex.agent.core.uistate.VisibleTextLine
import com.dradedex.agent.core.uistate.WheelOutcome
import com.dradedex.agent.core.access.AppAccessState
import com.dradedex.agent.core.visual.FrameGrid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A run's phone screen, connected by [connect] when a tool first needs the phone: a run that
 * never touches the phone takes no display and no helper. Once connected it is [acquired] and
 * every call goes to the connected screen. [connect] throws [PhoneUnavailable] while the phone
 * can't be reached: a read passes that on to the model, an act fails with its hint.
 */
class LazyPhoneScreen(private val connect: suspend () -> ScreenPort) : ScreenPort {
    private val lock = Mutex()

    @Volatile
    private var screen: ScreenPort? = null

    /** Whether the run has connected to the phone. */
    val acquired: Boolean get() = screen != null

    private suspend fun get(): ScreenPort = screen ?: lock.withLock { screen ?: connect().also { screen = it } }

    private suspend fun act(block: suspend (ScreenPort) -> ActionResult): ActionResult = try {
        block(get())
    } catch (e: PhoneUnavailable) {
        ActionResult.Failed(NOT_CONNECTED, e.hint)
    }

    override suspend fun snapshot(): ScreenSnapshot = get().snapshot()
    // Looking without a connection connects nothing.
    override suspend fun peek(): ScreenSnapshot? = screen?.peek()
    override suspend fun waitStable(ms: Long) { screen?.waitStable(ms) }
    override suspend fun isProtected(): Boolean = screen?.isProtected() ?: false
    override suspend fun screenshotPng(): ByteArray? = get().screenshotPng()
    override suspend fun readVisibleText(): List<VisibleTextLine>? = get().readVisibleText()
    override suspend fun frameGrid(): FrameGrid? = screen?.frameGrid()
    override val appAccess: AppAccessView get() = screen?.appAccess ?: AppAccessView { AppAccessState() }
    override suspend fun checkAppAccess() { screen?.checkAppAccess() }
    override suspend fun awaitChange(ms: Long): Boolean = screen?.awaitChange(ms) ?: false
    override suspend fun checkScreen(): ScreenCheck? = screen?.checkScreen()

    override suspend fun tapRef(ref: String, snapshotId: String?) = act { it.tapRef(ref, snapshotId) }
    override suspend fun doubleTapRef(ref: String, snapshotId: String?) = act { it.doubleTapRef(ref, snapshotId) }
    override suspend fun tapXY(x: Int, y: Int) = act { it.tapXY(x, y) }
    override suspend fun doubleTapXY(x: Int, y: Int) = act { it.doubleTapXY(x, y) }
    override suspend fun back() = act { it.back() }
    override suspend fun typeText(ref: String?, snapshotId: String?, text: String, submit: Boolean) = act { it.typeText(ref, snapshotId, text, submit) }
    override suspend fun typeAt(x: Int, y: Int, text: String, submit: Boolean) = act { it.typeAt(x, y, text, submit) }
    override suspend fun clearText(ref: String?, snapshotId: String?) = act { it.clearText(ref, snapshotId) }
    override suspend fun clearAt(x: Int, y: Int) = act { it.clearAt(x, y) }
    override suspend fun scroll(direction: String, ref: String?, snapshotId: String?) = act { it.scroll(direction, ref, snapshotId) }
    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long) = act { it.swipe(x1, y1, x2, y2, durationMs) }
    override suspend fun pressKey(key: KeyCombo) = act { it.pressKey(key) }
    override suspend fun setWheel(ref: String, snapshotId: String?, value: String): WheelOutcome = get().setWheel(ref, snapshotId, value)

    override suspend fun openLink(packageName: String?, uri: String?, action: String?) = act { it.openLink(packageName, uri, action) }
    override suspend fun openApp(pkg: String, cold: Boolean) = act { it.openApp(pkg, cold) }
    override suspend fun openAppCopy(pkg: String, user: Int, cold: Boolean) = act { it.openAppCopy(pkg, user, cold) }
    override suspend fun listApps(): List<Pair<String, String>> = get().listApps()
    override suspend fun appCopies(): List<AppCopy> = get().appCopies()
    override suspend fun awaitAppFree(pkg: String, user: Int?, ms: Long): AppWait = get().awaitAppFree(pkg, user, ms)
    override suspend fun systemAction(action: SystemAction): SystemActionResult = try {
        get().systemAction(action)
    } catch (e: PhoneUnavailable) {
        SystemActionResult(ActionResult.Failed(NOT_CONNECTED, e.hint))
    }
    override suspend fun shareText(pkg: String, text: String) = act { it.shareText(pkg, text) }
    // Without a phone no app display can be open to run it on.
    override suspend fun systemCommand(command: String): CommandOutput? = try {
        get().systemCommand(command)
    } catch (e: PhoneUnavailable) {
        null
    }
    override suspend fun nextEvent(kind: String, packageName: String?, timeoutMs: Long): ScreenEvent? = get().nextEvent(kind, packageName, timeoutMs)
    override suspend fun watchEvents(kind: String, packageName: String?, timeoutMs: Long, max: Int): List<ScreenEvent> =
        get().watchEvents(kind, packageName, timeoutMs, max)
    override suspend fun waitFor(condition: String, value: String?, timeoutMs: Long): Boolean = get().waitFor(condition, value, timeoutMs)
    override val afterTask: AfterTaskMarks? get() = screen?.afterTask

    companion object {
        const val NOT_CONNECTED = "phone_not_connected"
    }
}
