package com.dradedex.agent.cap.phone.setup

import android.app.Application
import android.app.NotificationManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.shell.BuiltinShellFailure
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.PairingChannelHealth
import com.dradedex.agent.core.shell.PairingDiscovery
import com.dradedex.agent.core.shell.PairingCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneSetupTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cr = app.contentResolver

    @Test
    fun whatIsMissingAndTheSettingsPageThatFixesIt() {
        // A fresh phone: developer options, Wireless and USB debugging all off.
        assertFalse(DeveloperSettings.developerOptions(cr))
        assertFalse(DeveloperSettings.wirelessDebugging(cr))
        assertFalse(DeveloperSettings.usbDebugging(cr))
        assertTrue(DeveloperSettings.wirelessDebuggingMissing(cr))

        // The fix for Wireless debugging opens Developer options on its switch, then falls back.
        val pages = DeveloperSettings.wirelessDebuggingPage()
        assertEquals(
            listOf(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, Settings.ACTION_SETTINGS),
            pages.map { it.action },
        )
        assertEquals("toggle_adb_wireless", pages[0].getStringExtra(":settings:fragment_args_key"))
        assertEquals("toggle_adb_wireless", pages[0].getBundleExtra(":settings:show_fragment_args")!!.getString(":settings:fragment_args_key"))
        assertEquals("enable_adb", DeveloperSettings.usbDebuggingPage()[0].getStringExtra(":settings:fragment_args_key"))

        // With WRITE_SECURE_SETTINGS the app turns Wireless debugging on itself; the reads follow.
        assertTrue(DeveloperSettings.turnOnWirelessDebugging(cr))
        Settings.Global.putInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertTrue(DeveloperSettings.wirelessDebugging(cr))
        assertFalse(DeveloperSettings.wirelessDebuggingMissing(cr))
        assertTrue(DeveloperSettings.developerOptions(cr))
    }

    @Test
    fun thePairingPromptMovesToANewChannelUnlessTheUserLoweredIt() {
        fun plan(vararg c: ChannelSnapshot) = PairingChannel.plan(c.toList())
        assertEquals(ChannelPlan.Create("pairing_alert"), plan())
        assertEquals(ChannelPlan.Create("pairing_alert"), plan(ChannelSnapshot("pairing_code", NotificationManager.IMPORTANCE_DEFAULT, false)))
        assertEquals(
            ChannelPlan.Use("pairing_code", PairingChannelHealth.Lowered),
            plan(ChannelSnapshot("pairing_code", NotificationManager.IMPORTANCE_LOW, true)),
        )
        assertEquals(
            ChannelPlan.Use("pairing_alert", PairingChannelHealth.Off),
            plan(ChannelSnapshot("pairing", NotificationManager.IMPORTANCE_HIGH, false), ChannelSnapshot("pairing_alert", NotificationManager.IMPORTANCE_NONE, true)),
        )
        assertEquals(
            ChannelPlan.Use("pairing_alert", PairingChannelHealth.Lowered),
            plan(ChannelSnapshot("pairing_alert", NotificationManager.IMPORTANCE_DEFAULT, false)),
        )
    }

    @Test
    fun thePairingNoticeAsksForTheCodeWithAReplyFieldAndFollowsTheShell() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        PairingNotifier.show(app, PairingNotice.EnterCode(37001))
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("pairing_alert", posted.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("pairing_alert").importance)
        val action = posted.actions.single()
        assertEquals("pairing_code", action.remoteInputs.single().resultKey)
        val reply = shadowOf(action.actionIntent).savedIntent
        assertEquals("com.dradedex.agent.setup.PairingCodeReceiver", reply.component!!.className)
        assertEquals(37001, reply.getIntExtra("pairing_port", -1))
        PairingNotifier.cancel(app)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        val found = PairingDiscovery.Found(37001)
        assertEquals(PairingNotice.EnterCode(37001) to false, PairingNotice.follow(BuiltinShellStatus.Idle, found, false, false))
        assertEquals(PairingNotice.Working to false, PairingNotice.follow(BuiltinShellStatus.Idle, found, false, true))
        assertEquals(PairingNotice.EnterCode(37001, PairingNotice.WRONG_CODE) to false,
            PairingNotice.follow(BuiltinShellStatus.Failed(BuiltinShellFailure.WrongCode), found, false, true))
        assertEquals(null to true, PairingNotice.follow(BuiltinShellStatus.Running, found, false, true))
        // A repair keeps the prompt up even while the old pairing still runs.
        assertEquals(PairingNotice.EnterCode(37001) to false, PairingNotice.follow(BuiltinShellStatus.Running, found, true, false))
        assertEquals(PairingNotice.READ_FIRST_MS, PairingNotice.delayBefore(PairingNotice.EnterCode(1), true))
        assertEquals(null, PairingNotice.realertAfter(PairingNotice.EnterCode(1), 2))
    }

    @Test
    fun pairingCodesAreSixDigits() {
        assertEquals("123456", PairingCode.normalize(" 123 456 "))
        assertEquals("123456", PairingCode.normalize("１２３-４５６"))
        assertNull(PairingCode.normalize("12345"))
        assertNull(PairingCode.normalize("12345a"))
    }
}
