package com.dradedex.agent.selfcheck

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.Display
import android.view.KeyEvent
import android.webkit.WebView
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.cap.phone.a11y.AppCopyReader
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.cap.phone.a11y.ScreenReader
import com.dradedex.agent.cap.phone.a11y.launchableApps
import com.dradedex.agent.cap.phone.display.AgentDisplay
import com.dradedex.agent.cap.sandbox.SandboxState
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.core.selfcheck.Advice
import com.dradedex.agent.core.selfcheck.CheckResult
import com.dradedex.agent.core.selfcheck.CheckStatus
import com.dradedex.agent.core.selfcheck.DeviceFacts
import com.dradedex.agent.core.selfcheck.SelfCheck
import com.dradedex.agent.core.selfcheck.SelfCheckProbe
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.shell.IHanaShell
import kotlinx.coroutines.delay

/**
 * The self-check on this phone: reads the [status] the settings show, then works the real
 * pieces one by one — the shell helper, a virtual display of its own, an app started on it, its
 * screen read through accessibility, a key pressed there, its frames, the user's main screen left
 * alone, the WebView, the sandbox and the app copies of other users. The display made for the
 * check is released once the checks that need it are done.
 */
class AndroidSelfCheck(
    context: Context,
    private val status: () -> SystemStatus,
) : SelfCheckProbe {

    private val app = context.applicationContext
    private var display: AgentDisplay? = null
    private var mainTopBefore: String? = null

    override suspend fun facts(): DeviceFacts = DeviceFacts(
        manufacturer = Build.MANUFACTURER.orEmpty(),
        model = Build.MODEL.orEmpty(),
        androidRelease = Build.VERSION.RELEASE.orEmpty(),
        sdk = Build.VERSION.SDK_INT,
        appVersion = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull().orEmpty(),
    )

    override suspend fun run(check: SelfCheck): CheckResult {
        val started = SystemClock.elapsedRealtime()
        val result = try {
            when (check) {
                SelfCheck.DEVICE -> device()
                SelfCheck.PERMISSIONS -> permissions()
                SelfCheck.HELPER -> helper()
                SelfCheck.VIRTUAL_DISPLAY -> virtualDisplay()
                SelfCheck.APP_LAUNCH -> appLaunch()
                SelfCheck.SCREEN_READING -> screenReading()
                SelfCheck.ACTIONS -> actions()
                SelfCheck.STAYS_ALIVE -> staysAlive()
                SelfCheck.MAIN_SCREEN -> mainScreen().also { releaseDisplay() }
                SelfCheck.BROWSER -> { releaseDisplay(); browser() }
                SelfCheck.SANDBOX -> sandbox()
                SelfCheck.APP_COPIES -> appCopies()
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) { releaseDisplay(); throw e }
            Outcome(CheckStatus.Fail, Advice.Error, e.javaClass.simpleName + (e.message?.let { ": $it" } ?: ""))
        }
        return CheckResult(check, result.status, result.advice, detail = result.detail, durationMs = SystemClock.elapsedRealtime() - started)
    }

    private class Outcome(val status: CheckStatus, val advice: Advice? = null, val detail: String? = null)

    private fun pass(detail: String? = null) = Outcome(CheckStatus.Pass, null, detail)
    private fun fail(advice: Advice, detail: String? = null) = Outcome(CheckStatus.Fail, advice, detail)
    private fun partial(advice: Advice, detail: String? = null) = Outcome(CheckStatus.Partial, advice, detail)

    private fun device(): Outcome {
        val s = status()
        return when {
            s.sdkInt < SystemStatus.MIN_SDK -> fail(Advice.PhoneTooOld, "API ${s.sdkInt}")
            s.wirelessDebuggingMissing -> fail(Advice.NoWirelessDebugging)
            else -> pass("API ${s.sdkInt}")
        }
    }

    private fun permissions(): Outcome {
        val s = status()
        when (s.accessibility) {
            AccessibilityState.Off -> return fail(Advice.TurnOnAccessibility)
            AccessibilityState.NotConnected -> return fail(Advice.RestartAccessibility)
            AccessibilityState.On -> Unit
        }
        if (!s.notificationsAllowed) return partial(Advice.AllowNotifications)
        val power = app.getSystemService(PowerManager::class.java)
        if (power != null && !power.isIgnoringBatteryOptimizations(app.packageName)) return partial(Advice.AllowBattery)
        return pass()
    }

    private fun shell(): IHanaShell? = PhoneServices.of(app).hub.shell.value

    private fun helper(): Outcome =
        if (shell() != null) pass() else fail(Advice.SetUpPhoneControl, status().builtinShell.toString())

    private fun virtualDisplay(): Outcome {
        val shell = shell() ?: return fail(Advice.SetUpPhoneControl)
        val metrics = app.resources.displayMetrics
        mainTopBefore = mainTop()
        val made = try {
            AgentDisplay(shell, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
        } catch (e: Exception) {
            return fail(Advice.DisplayFailed, e.message)
        }
        display = made
        return if (status().focusMayLeak) partial(Advice.FocusShared, "display ${made.displayId}") else pass("display ${made.displayId}")
    }

    private suspend fun appLaunch(): Outcome {
        val shell = shell() ?: return fail(Advice.SetUpPhoneControl)
        val d = display ?: return fail(Advice.DisplayFailed)
        when (val code = shell.startView(d.displayId, SETTINGS_ACTION, null, null)) {
            0 -> Unit
            1, 7 -> return fail(Advice.SettingsInUse, "code $code")
            else -> return fail(Advice.LaunchFailed, "code $code")
        }
        // The app must show up on the check's display, not on the user's screen.
        val deadline = SystemClock.uptimeMillis() + WAIT_MS
        while (SystemClock.uptimeMillis() < deadline) {
            if (topOn(d.displayId) != null) return pass(topOn(d.displayId))
            if (mainTop() != mainTopBefore && mainTop() == SETTINGS_PACKAGE) return fail(Advice.OpenedOnMainScreen)
            delay(POLL_MS)
        }
        return if (mainTop() != mainTopBefore) fail(Advice.OpenedOnMainScreen) else fail(Advice.LaunchFailed, "nothing shown")
    }

    private fun screenReading(): Outcome {
        val d = display ?: return fail(Advice.DisplayFailed)
        val windows = windowsOn(d.displayId) ?: return fail(Advice.ReadFailed, "no accessibility windows")
        val read = ScreenReader.read(windows, d.width, d.height)
        return if (read.entries.isEmpty()) fail(Advice.ReadFailed, "no elements") else pass("${read.entries.size} elements")
    }

    private suspend fun actions(): Outcome {
        val shell = shell() ?: return fail(Advice.SetUpPhoneControl)
        val d = display ?: return fail(Advice.DisplayFailed)
        val before = windowsOn(d.displayId)?.let { ScreenReader.hash(it) }
        if (!shell.injectKey(d.displayId, KeyEvent.KEYCODE_BACK)) return fail(Advice.ActionFailed, "key not injected")
        delay(SETTLE_MS)
        val after = windowsOn(d.displayId)?.let { ScreenReader.hash(it) }
        return if (before != null && before == after) partial(Advice.ActionFailed, "screen unchanged") else pass()
    }

    private suspend fun staysAlive(): Outcome {
        val d = display ?: return fail(Advice.DisplayFailed)
        // The display must still be showing frames after a while.
        delay(ALIVE_MS)
        d.latestSignature() ?: return fail(Advice.FramesStopped, "no frames")
        return if (d.latestIsBlack() == true) partial(Advice.BlankFrames) else pass()
    }

    private fun mainScreen(): Outcome =
        if (mainTop() == mainTopBefore) pass() else fail(Advice.MainScreenChanged, "${mainTopBefore ?: "-"} -> ${mainTop() ?: "-"}")

    private fun browser(): Outcome {
        val pkg = runCatching { WebView.getCurrentWebViewPackage() }.getOrNull() ?: return fail(Advice.NoWebView)
        return pass(pkg.packageName)
    }

    private fun sandbox(): Outcome = when (val s = SandboxState.get(app).status.value) {
        is SandboxStatus.Ready -> pass()
        is SandboxStatus.Unsupported -> fail(Advice.SandboxUnsupported, s.reason)
        is SandboxStatus.Broken -> fail(Advice.SandboxFailed, s.reason)
        else -> partial(Advice.SandboxNotPrepared, s.toString())
    }

    private fun appCopies(): Outcome {
        val shell = shell() ?: return fail(Advice.SetUpPhoneControl)
        val copies = AppCopyReader.read(shell, launchableApps(app.packageManager, app.packageName))
            ?: return partial(Advice.Error, "app copies not readable")
        return pass("${copies.size} copies")
    }

    private fun releaseDisplay() {
        display?.release()
        display = null
    }

    private fun windowsOn(displayId: Int) =
        ScreenAccessibility.instance.value?.windowsOnAllDisplays?.get(displayId)?.takeIf { it.isNotEmpty() }

    private fun topOn(displayId: Int): String? = windowsOn(displayId)?.let { ScreenReader.topPackage(it) }

    private fun mainTop(): String? = topOn(Display.DEFAULT_DISPLAY)

    private companion object {
        const val SETTINGS_ACTION = "android.settings.SETTINGS"
        const val SETTINGS_PACKAGE = "com.android.settings"
        const val WAIT_MS = 5_000L
        const val POLL_MS = 100L
        const val SETTLE_MS = 800L
        const val ALIVE_MS = 1_500L
    }
}
