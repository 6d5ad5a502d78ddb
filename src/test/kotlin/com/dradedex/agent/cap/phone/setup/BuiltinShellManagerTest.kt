package com.dradedex.agent.cap.phone.setup

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.core.shell.PairingChannelHealth
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.PhoneSetupScreen
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import org.junit.Rule
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.cap.phone.shell.HelperHub
import com.dradedex.agent.core.shell.BuiltinShellFailure
import com.dradedex.agent.waitUntil
import com.dradedex.agent.cap.phone.shell.adb.AndroidAdb
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperHandoff
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AdbdStandIn
import stubs.ShellDeviceStandIn

@RunWith(RobolectricTestRunner::class)
class BuiltinShellManagerTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule val rules = host.second

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Phone setup at its pair step: debugging on, notifications allowed, not paired. */
    private fun showPairStep() = compose.setContent {
        HanaTheme {
            PhoneSetupScreen(SystemStatus(35, BuiltinShellStatus.NotPaired, AccessibilityState.Off, HelperRestart.None, true, false,
                true, false, false, true, true, PairingChannelHealth.Ready, emptyMap(), false), false, {}, false) {}
        }
    }

    private fun awaitStatus(manager: BuiltinShellManager, done: (BuiltinShellStatus) -> Boolean): BuiltinShellStatus {
        val until = System.currentTimeMillis() + 15_000
        while (!done(manager.engine.status.value) && System.currentTimeMillis() < until) Thread.sleep(20)
        return manager.engine.status.value
    }

    /** What the helper hands back as the shell user after adbd ran its start command. */
    private fun handoffExtras(device: ShellDeviceStandIn, nonce: String) = Bundle().apply {
        putBinder(HelperHandoff.KEY_BINDER, device)
        putString(HelperHandoff.KEY_NONCE, nonce)
        putInt(HelperHandoff.KEY_UID, HelperHandoff.SHELL_UID)
        putInt(HelperHandoff.KEY_PID, 77)
        putString(HelperHandoff.KEY_APK, app.applicationInfo.sourceDir)
    }

    @Test
    fun theHelperIsStartedOverWirelessDebuggingAndHandsItselfBack() {
        val hub = HelperHub(app)
        val device = ShellDeviceStandIn()
        val key = AndroidAdb.keyPair(app)
        val started = mutableListOf<List<String>>()
        // The device side: adbd runs the start command, the helper hands itself back as shell.
        AdbdStandIn(mutableListOf(key.public as RSAPublicKey)) { args, nonce ->
            started += args
            hub.handoff(HelperHandoff.SHELL_UID, 77, handoffExtras(device, nonce))
        }.use { adbd ->
            val manager = BuiltinShellManager(app, hub) { true }
            assertEquals(BuiltinShellStatus.NotPaired, manager.engine.status.value)
            manager.rememberEndpoint("127.0.0.1", adbd.port)
            manager.need()
            assertEquals(BuiltinShellStatus.Running, awaitStatus(manager) { it == BuiltinShellStatus.Running || it is BuiltinShellStatus.Failed })
            assertSame(device, hub.shell.value)
            assertEquals(app.packageName, started.single()[0])
            assertTrue(HelperHandoff.HELPER_CLASS in adbd.commands.single())
            assertEquals(listOf("127.0.0.1:${adbd.port}"), manager.lastConnectCandidates)
            // Plain commands run over a fresh connection.
            assertEquals("hana\n", runBlocking { manager.commandRunner.run("echo hana") })
        }
    }

    @Test
    fun anUnknownKeyIsOfferedForTheUsersApprovalAndTheAttemptFails() {
        AdbdStandIn(mutableListOf()) { _, _ -> error("must not start") }.use { adbd ->
            val manager = BuiltinShellManager(app, HelperHub(app)) { false }
            manager.rememberEndpoint("127.0.0.1", adbd.port)
            manager.engine.retry()
            assertTrue(awaitStatus(manager) { it is BuiltinShellStatus.Failed } is BuiltinShellStatus.Failed)
            val offered = adbd.offeredKeys.single()
            assertTrue(offered.endsWith(" hana@phone"))
            // adbd's RSA public key struct: 64 words of modulus and of R^2, plus header and exponent.
            assertEquals(524, Base64.getDecoder().decode(offered.substringBefore(' ')).size)
        }
    }

    @Test
    fun withoutAnEndpointTheShellIsUnreachable() {
        val manager = BuiltinShellManager(app, HelperHub(app)) { false }
        manager.need()
        assertTrue(awaitStatus(manager) { it is BuiltinShellStatus.Failed } is BuiltinShellStatus.Failed)
        assertEquals("no Wireless debugging endpoint", manager.engine.lastError)
    }

    @Test
    fun aCodeTypedIntoTheNoticePairsTheHelperStartsAndComesBackAfterLoss() {
        val phone = PhoneServices.of(app)
        val device = ShellDeviceStandIn()
        AdbdStandIn(mutableListOf()) { _, nonce ->
            phone.hub.handoff(HelperHandoff.SHELL_UID, 77, handoffExtras(device, nonce))
        }.use { adbd ->
            // The code typed into the pairing notice's reply field, for the pairing port it names.
            val reply = Intent().putExtra("pairing_port", adbd.pairing("482913"))
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("pairing_code").build()), reply,
                Bundle().apply { putCharSequence("pairing_code", "482 913") })
            PairingCodeInput().onReceive(app, reply)
            assertEquals(BuiltinShellStatus.Idle, awaitStatus(phone.shellManager) { it == BuiltinShellStatus.Idle })
            // The pair step's "connect to this port" link, with the connect port Wireless debugging shows,
            // which is not the pairing port typed above it.
            showPairStep()
            compose.onNodeWithTag("setup-port").performTextInput("${adbd.pairing("482913")}")
            compose.onNodeWithTag("setup-connect-port-input").performTextInput("${adbd.port}")
            compose.onNodeWithTag("setup-connect-port").performSemanticsAction(SemanticsActions.OnClick)
            assertEquals(BuiltinShellStatus.Running, awaitStatus(phone.shellManager) { it == BuiltinShellStatus.Running })
            // The helper is lost; with recovery consent on it is started again.
            phone.recoverySettings.setConsent(true)
            // The connect attempt ends just after the hand-off; a loss before that is not retried.
            Thread.sleep(500)
            phone.hub.drop()
            waitUntil("helper not restarted") { adbd.commands.size == 2 && phone.hub.shell.value != null }
            assertEquals(BuiltinShellStatus.Running, awaitStatus(phone.shellManager) { it == BuiltinShellStatus.Running })
        }
    }

    @Test
    fun aWrongCodeIsRefusedAndTheNoticeSaysSo() {
        val phone = PhoneServices.of(app)
        AdbdStandIn(mutableListOf()) { _, _ -> error("must not start") }.use { adbd ->
            showPairStep()
            compose.onNodeWithTag("setup-code").performTextInput("111 111")
            compose.onNodeWithTag("setup-port").performTextInput("${adbd.pairing("482913")}")
            compose.onNodeWithTag("setup-pair").performSemanticsAction(SemanticsActions.OnClick)
            val wrong = BuiltinShellStatus.Failed(BuiltinShellFailure.WrongCode)
            assertEquals(wrong, awaitStatus(phone.shellManager) { it == wrong })
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            waitUntil("no wrong-code notice") {
                nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == PairingNotice.WRONG_CODE }
            }
            phone.pairing.end()
        }
    }
}
