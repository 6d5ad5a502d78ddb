package com.dradedex.agent.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.cap.phone.setup.DeveloperSettings
import com.dradedex.agent.core.shell.BuiltinShellFailure
import com.dradedex.agent.i18n.ResourceTexts
import com.dradedex.agent.i18n.UiText
import com.dradedex.agent.settings.SystemStatusMonitor
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import java.security.interfaces.RSAPublicKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AdbdStandIn

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun firstStartRunsWelcomeThenModelThenPhoneAndLaterStartsSkipIt() {
        UiText.source = ResourceTexts { app.resources }
        val state = OnboardingState(app)
        fun inputs(hasMain: Boolean) = Onboarding.Inputs(hasMain, state.modelSetupDone(), phoneSetupNeeded = true, phoneGuideSeen = false)

        // First start: Welcome, whose button leads on to model setup.
        assertEquals(OnboardingStep.Welcome, Onboarding.start(inputs(hasMain = false)))
        var started = false
        compose.setContent { HanaTheme(dark = false) { WelcomeScreen { started = true } } }
        compose.onNodeWithText(WelcomeCopy.TITLE).assertExists()
        compose.onNodeWithTag("welcome-start").performClick()
        assertTrue(started)
        assertEquals(OnboardingStep.Model, Onboarding.next(OnboardingStep.Welcome, inputs(hasMain = false)))

        // Model setup done: phone setup follows, and ends onboarding.
        state.markModelSetupDone()
        assertEquals(OnboardingStep.Phone, Onboarding.next(OnboardingStep.Model, inputs(hasMain = true)))
        assertNull(Onboarding.next(OnboardingStep.Phone, inputs(hasMain = true)))

        // A later start (state read again from its preferences) shows no onboarding.
        assertTrue(OnboardingState(app).modelSetupDone())
        assertNull(Onboarding.start(inputs(hasMain = true)))
        assertEquals(listOf(0, 1, 2), OnboardingStep.entries.map(Onboarding::dot))
    }

    /** A wrong code on the onboarding phone step keeps the pair step and says so; the right code then pairs. */
    @Test
    fun aWrongCodeOnThePhoneStepKeepsThePairStep() {
        val phone = PhoneServices.of(app)
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        DeveloperSettings.turnOnWirelessDebugging(app.contentResolver)
        val monitor = SystemStatusMonitor(app, phone.shellControl).apply { start() }
        val keys = mutableListOf<RSAPublicKey>()
        AdbdStandIn(keys) { _, _ -> }.use { adbd ->
            val port = adbd.pairing("482913")
            // As MainActivity shows the onboarding phone step, over the live status.
            compose.setContent { HanaTheme { PhoneSetupScreen(monitor.status.collectAsState().value, false, {}, true) {} } }
            fun pair(code: String) {
                compose.onNodeWithTag("setup-code").performTextReplacement(code)
                compose.onNodeWithTag("setup-port").performTextReplacement("$port")
                compose.onNodeWithTag("setup-pair").performScrollTo().performClick()
            }
            pair("111111")
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("setup-pair-failure").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(PhoneSetupCopy.failure(BuiltinShellFailure.WrongCode).title, substring = true).assertExists()
            pair("482913")
            // Paired: the phone's key is allowed and the pair step gives way.
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("setup-code").fetchSemanticsNodes().isEmpty() }
            assertEquals(1, keys.size)
        }
        monitor.stop()
    }

    @Test
    fun phoneSetupIsSkippedWhenNotNeededOrAlreadySeen() {
        val seen = Onboarding.Inputs(true, true, phoneSetupNeeded = true, phoneGuideSeen = true)
        val running = Onboarding.Inputs(true, true, phoneSetupNeeded = false, phoneGuideSeen = false)
        assertNull(Onboarding.next(OnboardingStep.Model, seen))
        assertNull(Onboarding.next(OnboardingStep.Model, running))
        // A main model set outside onboarding (a restored backup) also skips the welcome.
        assertNull(Onboarding.start(Onboarding.Inputs(true, false, true, false)))
        assertFalse(OnboardingState(app).modelSetupDone())
    }
}
