/*
 * Opens a link or action through the shell on this screen's display, waits for an app to land, and
 * claims that app as the target. The package is resolved and, when checkOtherTasks is set,
 * reserved before the start. The top package and tree hash are captured beforehand so that landing
 * can be detected as a change.
 */
package com.dradedex.agent.cap.phone.a11y

import android.os.DeadObjectException
import android.os.SystemClock
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.shell.IHanaShell
import kotlinx.coroutines.delay

internal suspend fun AndroidScreen.openLinkAction(
    packageName: String?,
    action: String?,
    uri: String?
): ActionResult {
    val requested =
        packageName ?: allowedLinkHandler(action, uri)
    val disp = display.get().displayId
    var pkg = requested
        ?: if (action == null) null else settingsPackage
    if (checkOtherTasks && pkg != null && !reserve(pkg)) {
        return AndroidScreen.IN_USE_BY_OTHER
    }
    val landedBefore = ScreenReader.topPackage(windows())
    val treeBefore = treeHash()
    val had = pkg ?: linkHandler(action, uri)
    if (had != null) beforeOpen(had, null)
    val res = shell.startView(disp, action, uri, requested)
    // notOpened is paired with beforeOpen only when the start code is nonzero.
    if (res != 0 && had != null) notOpened(had, null)
    // Map the shell's start result code; 0 means the view was started.
    when (res) {
        0 -> {}
        1 -> {
            return ActionResult.Failed("app_in_use_by_user")
        }

        5 -> return ActionResult.Failed("link_unresolved")
        6 -> return ActionResult.Failed("invalid_link")
        7 -> return AndroidScreen.IN_USE_BY_OTHER
        else -> return ActionResult.Failed("launch_failed")
    }
    // Landed when the expected package is on top, or, without one, when the screen changed.
    fun landed(): Boolean {
        val p = ScreenReader.topPackage(windows())
        return if (pkg != null) p == pkg
        else p != null && (p != landedBefore || treeHash() != treeBefore)
    }
    // Polls every 100 ms for up to 5 s, then calls waitStable(1000L) whether or not the app
    // landed.
    val deadline = SystemClock.uptimeMillis() + 5_000
    while (!landed() && SystemClock.uptimeMillis() < deadline) {
        delay(100)
    }
    waitStable(1000L)
    val newTop = ScreenReader.topPackage(windows())
    // With an expected package, only that package is claimed; otherwise any top app outside
    // systemPickers is claimed.
    val declared = when {
        newTop == null -> null
        pkg != null -> if (newTop == pkg) newTop else null

        newTop !in systemPickers -> newTop
        else -> null
    }
    if (declared != null) {
        if (checkOtherTasks && !reserve(declared)) {
            return AndroidScreen.IN_USE_BY_OTHER
        }
        targetPackage = declared
        requestedUser = null
        // If the shell binder is dead, the call is retried through shellProvider(); any other
        // failure gives task id -1.
        val tid = runCatching {
            try {
                activeShell.topTaskId(this.displayId)
            } catch (e: DeadObjectException) {
                (shellProvider() as IHanaShell).topTaskId(this.displayId)
            }
        }.getOrDefault(-1)
        _target.value =
            AndroidScreen.TargetApp(
                declared,
                tid,
                userOf(tid)
            )
    }
    // A hint is returned only when a different package than the expected one ended up on top.
    val hint =
        if (pkg != null && newTop != pkg) hintLinkElsewhere(
            newTop,
            pkg
        ) else null
    return ok(
        hint = hint
    )
}
