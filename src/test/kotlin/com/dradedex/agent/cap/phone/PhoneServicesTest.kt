package com.dradedex.agent.cap.phone

import android.app.Application
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.cap.phone.setup.BuiltinShellRecovery
import com.dradedex.agent.cap.phone.setup.RestoreWishSync
import com.dradedex.agent.core.shell.BuiltinShellFailure
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperHandoff
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.core.shell.RestoreWish
import com.dradedex.agent.setup.PairingCodeReceiver
import com.dradedex.agent.shell.HelperHandoffProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder
import stubs.ShellDeviceStandIn

/** An application that hands out the phone's services, as the app's own does. */
class PhoneTestApp : Application(), PhoneServices.Owner {
    override val phone: PhoneServices by lazy { PhoneServices(this) }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = PhoneTestApp::class)
class PhoneServicesTest {
    private val app = ApplicationProvider.getApplicationContext<PhoneTestApp>()

    @Test
    fun thePairingCodeTypedIntoTheNotificationReachesThePairingCoordinator() = runBlocking {
        val intent = Intent().putExtra("pairing_port", 37_001)
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder("pairing_code").build()),
            intent,
            Bundle().apply { putCharSequence("pairing_code", "123 456") },
        )
        PairingCodeReceiver().onReceive(app, intent)
        // The engine takes the code and tries to pair; nothing listens at that port here.
        val status = withTimeout(5_000) { app.phone.shellControl.status.first { it is BuiltinShellStatus.Failed } }
        assertEquals(BuiltinShellStatus.Failed(BuiltinShellFailure.Unreachable), status)
    }

    @Test
    fun theHelperIsHandedBackThroughTheProviderOnlyFromTheShellUid() {
        val provider = Robolectric.buildContentProvider(HelperHandoffProvider::class.java).create().get()
        val device = ShellDeviceStandIn()
        fun extras() = Bundle().apply {
            putBinder(HelperHandoff.KEY_BINDER, device.asBinder())
            putString(HelperHandoff.KEY_NONCE, app.phone.hub.nonce())
            putInt(HelperHandoff.KEY_UID, HelperHandoff.SHELL_UID)
            putInt(HelperHandoff.KEY_PID, 4242)
            putString(HelperHandoff.KEY_APK, app.applicationInfo.sourceDir)
        }
        ShadowBinder.setCallingUid(10_123)
        ShadowBinder.setCallingPid(4242)
        val refused = provider.call(HelperHandoff.METHOD_ATTACH, null, extras())!!
        assertFalse(refused.getBoolean(HelperHandoff.KEY_ACCEPTED))
        assertNull(app.phone.hub.shell.value)
        assertNull(provider.call("other", null, extras()))

        ShadowBinder.setCallingUid(HelperHandoff.SHELL_UID)
        val accepted = provider.call(HelperHandoff.METHOD_ATTACH, null, extras())!!
        assertTrue(accepted.getBoolean(HelperHandoff.KEY_ACCEPTED))
        assertSame(device, app.phone.hub.shell.value)
        ShadowBinder.reset()
    }

    @Test
    fun recoveryTurnsAccessibilityBackOnWithConsentAndUnpairForgetsThePhone() = runBlocking {
        val commands = mutableListOf<String>()
        val settings = app.phone.recoverySettings
        val recovery = BuiltinShellRecovery(app, { commands += it; "" }, settings, app.phone.shellControl)
        assertFalse(recovery.accessibility.value)
        // Without the user's consent nothing is run.
        assertFalse(recovery.restore())
        assertTrue(commands.isEmpty())

        settings.setConsent(true)
        assertTrue(recovery.restore())
        assertTrue(commands.single().contains("ScreenAccessibility"))
        assertTrue(commands.single().contains("accessibility_enabled 1"))
        assertEquals(HelperRestart.Wireless, settings.lastRestore.value)

        app.phone.shellManager.rememberEndpoint("127.0.0.1", 5555)
        recovery.unpair()
        assertEquals(BuiltinShellStatus.NotPaired, app.phone.shellControl.status.value)
        assertFalse(settings.consent.value)
    }

    @Test
    fun theRestoreWishFollowsTheCapsuleTheTasksAndTheConsent() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val mode = MutableStateFlow(CapsuleMode.Off)
        val busy = MutableStateFlow(false)
        val consent = MutableStateFlow(false)
        val a11y = MutableStateFlow(true)
        RestoreWishSync(app.phone.hub, mode, busy, consent, a11y, scope).start()
        assertFalse(app.phone.hub.wish.value.revive)
        busy.value = true
        assertEquals(RestoreWish(capsule = false, busy = true, consent = false, accessibility = true), app.phone.hub.wish.value)
        busy.value = false
        consent.value = true
        assertTrue(app.phone.hub.wish.value.revive)
        a11y.value = false
        mode.value = CapsuleMode.Always
        assertEquals(RestoreWish(capsule = true, busy = false, consent = true, accessibility = false), app.phone.hub.wish.value)
        scope.cancel()
    }
}
