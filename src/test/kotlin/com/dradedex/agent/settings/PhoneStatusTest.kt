package com.dradedex.agent.settings

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.cap.phone.a11y.applyShareChoice
import com.dradedex.agent.core.shell.BuiltinShellControl
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.core.shell.PairingDiscovery
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhoneStatusTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    private class Shell(start: BuiltinShellStatus) : BuiltinShellControl {
        override val status = MutableStateFlow(start)
        override val pairingDiscovery: StateFlow<PairingDiscovery> get() = error("not used")
        override suspend fun startPairing(code: String, port: Int?) = Unit
        override fun startDiscovery() = Unit
        override fun stopDiscovery() = Unit
        override fun retry() = Unit
    }

    @Test
    fun phoneStatusSummaryNamesWhatIsMissing() {
        val shell = Shell(BuiltinShellStatus.NotPaired)
        val monitor = SystemStatusMonitor(app, shell)
        monitor.start()
        try {
            val fresh = Prerequisites.check(monitor.status.value, hasMainModel = false)
            assertEquals(
                listOf(Problem.NoModel, Problem.PhoneHelper(BuiltinShellStatus.NotPaired), Problem.Accessibility(AccessibilityState.Off)),
                fresh.problems.filter { it in fresh.blockers },
            )
            assertFalse(fresh.canStartTask)
            assertFalse(fresh.phoneReady)

            // The helper comes up and the service is switched on in settings but not yet bound.
            shell.status.value = BuiltinShellStatus.Running
            Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
            Settings.Secure.putString(
                app.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                ComponentName(app, ScreenAccessibility::class.java).flattenToString(),
            )
            shadowOf(Looper.getMainLooper()).idle()
            val status = monitor.status.value
            assertEquals(BuiltinShellStatus.Running, status.builtinShell)
            assertEquals(HelperRestart.Wireless, status.helperRestart)
            val check = Prerequisites.check(status, hasMainModel = true)
            assertTrue(check.canStartTask)
            assertEquals(setOf(Problem.Accessibility(AccessibilityState.NotConnected)), check.blockers)
            assertFalse(check.phoneReady)
        } finally {
            monitor.stop()
        }
    }

    @Test
    fun blockedNotificationsAndQuietAttentionChannelWarn() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(SystemStatus.ATTENTION_CHANNEL, "a", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel(SystemStatus.RESULT_CHANNEL, "r", NotificationManager.IMPORTANCE_DEFAULT))
        val monitor = SystemStatusMonitor(app, Shell(BuiltinShellStatus.Running))
        val allowed = notificationOverview(monitor.status.value)
        assertTrue(allowed.attention.warn)
        assertFalse(allowed.result.warn)
        assertFalse("a channel not created yet does not warn", allowed.progress.warn)
        assertEquals(NotificationOverview.Summary.Limited, allowed.summary)

        shadowOf(nm).setNotificationsEnabled(false)
        monitor.refresh()
        assertEquals(NotificationOverview.Summary.Blocked, notificationOverview(monitor.status.value).summary)
        val check = Prerequisites.check(monitor.status.value, hasMainModel = true)
        assertTrue(Problem.Notifications in check.problems)
        assertFalse("a warning is no blocker", Problem.Notifications in check.blockers)
    }

    @Test
    fun shareChoiceAndUnreadableAccessFile() {
        val file = File(app.filesDir, "app-access.json")
        val store = AppAccessStore(file)
        store.blockPackages(setOf("a.bank", "b.chat"))
        assertTrue(applyShareChoice(1, "a.bank", store))
        assertEquals(setOf("a.bank", "b.chat"), store.current().blocked)
        assertTrue(applyShareChoice(2, "a.bank", store))
        assertFalse(applyShareChoice(3, "b.chat", store))
        assertEquals(setOf("b.chat"), AppAccessStore(file).current().blocked)
        assertEquals(setOf("a.bank"), AppAccessStore(file).current().shareAllowed)

        file.writeText("{broken")
        val broken = AppAccessStore(file)
        assertFalse(broken.current().available)
        assertThrows(IllegalStateException::class.java) { broken.setBlocked("c", true) }
        broken.reset()
        assertTrue(AppAccessStore(file).current().available)
    }
}
