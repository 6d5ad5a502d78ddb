package com.dradedex.agent.device

import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.device.CredentialKind
import com.dradedex.agent.settings.DeviceAccessSettings
import com.dradedex.agent.settings.KeyCipher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShellDeviceStandIn

@RunWith(RobolectricTestRunner::class)
class AndroidDeviceAccessTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val power = shadowOf(app.getSystemService(PowerManager::class.java))
    private val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))

    private val cipher = object : KeyCipher {
        override fun encrypt(plain: ByteArray) = plain.reversedArray()
        override fun decrypt(sealed: ByteArray) = sealed.reversedArray()
    }

    /** The phone as the shell sees it: wake-up turns the screen on, the right PIN and enter unlock it. */
    private inner class Phone(private val pin: String) : ShellDeviceStandIn() {
        private val typed = StringBuilder()
        override fun injectKey(displayId: Int, keyCode: Int): Boolean {
            super.injectKey(displayId, keyCode)
            when (keyCode) {
                KeyEvent.KEYCODE_WAKEUP -> power.setIsInteractive(true)
                KeyEvent.KEYCODE_ENTER -> { if (typed.toString() == pin) keyguard.setKeyguardLocked(false); typed.clear() }
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> typed.append('0' + (keyCode - KeyEvent.KEYCODE_0))
                in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> typed.append('a' + (keyCode - KeyEvent.KEYCODE_A))
            }
            return true
        }

        /** The shell's `input text 'X'`, which types X with the keys (shift among them) it needs. */
        override fun runCommand(displayId: Int, command: String?): android.os.Bundle? {
            Regex("^input -d 0 text '(.)'$").find(command.orEmpty())?.let { typed.append(it.groupValues[1]) }
            return android.os.Bundle()
        }
    }

    private fun settings() = DeviceAccessSettings(app.getSharedPreferences("device_access_test", Context.MODE_PRIVATE), cipher)

    @Test
    fun aRemoteCallerWakesAndUnlocksThePhoneWithTheSavedPin() = runBlocking {
        power.setIsInteractive(false)
        keyguard.setKeyguardLocked(true)
        val settings = settings()
        val phone = Phone("2580")
        val access = AndroidDeviceAccess(app, settings) { phone }

        // Off on the phone: nothing is pressed.
        val refused = access.wake()
        assertFalse(refused.ok)
        assertTrue(phone.inputs.isEmpty())

        settings.setEnabled(true)
        settings.setCredential(CredentialKind.Pin, "2580")
        val state = access.state()
        assertFalse(state.screenOn)
        assertTrue(state.locked && state.remoteAllowed)

        val unlocked = access.unlock()
        assertTrue(unlocked.ok)
        assertTrue(unlocked.screenOn)
        assertFalse(unlocked.locked)
        assertEquals(KeyEvent.KEYCODE_ENTER, phone.inputs.last().keyCode)

        // A password with capitals and a shifted sign is typed as saved, and opens the phone too.
        keyguard.setKeyguardLocked(true)
        val password = Phone("Tea4Two!")
        settings.setCredential(CredentialKind.Password, "Tea4Two!")
        assertTrue(AndroidDeviceAccess(app, settings) { password }.unlock().ok)
    }

    @Test
    fun aCredentialThePhoneRefusesIsBlockedUntilANewOneIsSaved() = runBlocking {
        power.setIsInteractive(true)
        keyguard.setKeyguardLocked(true)
        val settings = settings()
        settings.setEnabled(true)
        settings.setCredential(CredentialKind.Pin, "1111")
        val access = AndroidDeviceAccess(app, settings) { Phone("2580") }
        val wrong = access.unlock()
        assertFalse(wrong.ok)
        assertEquals(AndroidDeviceAccess.ERROR_REFUSED, wrong.error)
        assertTrue(settings.config.value.blocked)
        assertEquals(AndroidDeviceAccess.ERROR_NO_CREDENTIAL, access.unlock().error)
        // Without a shell helper nothing can be pressed.
        assertEquals(AndroidDeviceAccess.ERROR_NO_SHELL, AndroidDeviceAccess(app, settings) { null }.wake().error)
    }
}
