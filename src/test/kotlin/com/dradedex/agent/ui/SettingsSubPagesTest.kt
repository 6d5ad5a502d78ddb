package com.dradedex.agent.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.cap.sandbox.SandboxState
import com.dradedex.agent.cap.web.WebHandover
import com.dradedex.agent.cap.web.WebSites
import com.dradedex.agent.core.access.AppCategory
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.replay.FileRouteStore
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.core.shell.PairingChannelHealth
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.settings.NetProxyStore
import com.dradedex.agent.settings.RoleChoice
import com.dradedex.agent.settings.ThemeMode
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.web.WebTakeoverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer

/** The settings pages and the signed-in websites page. */
@RunWith(RobolectricTestRunner::class)
class SettingsSubPagesTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    /** The proxy is applied to the app's shared HTTP clients for the whole process: none after a test. */
    @After
    fun noProxy() {
        NetProxyStore.get(app).save("")
    }

    /** A phone whose shell helper runs and whose app notifications are blocked. */
    private val blockedNotifications = SystemStatus(
        34, BuiltinShellStatus.Running, AccessibilityState.On, HelperRestart.None, true, false, true, false, false,
        true, false, PairingChannelHealth.entries.first(), emptyMap(), false,
    )

    /** Below Android 12 the phone setup page says the helper is unavailable in place of its steps. */
    @Test
    fun phoneSetupPageOnAnOldPhoneIsUnavailable() {
        val old = blockedNotifications.copy(sdkInt = 30, builtinShell = BuiltinShellStatus.NotPaired)
        compose.setContent { HanaTheme(dark = false) { PhoneSetupScreen(old, false, {}, false, {}) } }
        compose.onNodeWithTag("setup-unavailable").assertExists()
    }

    @Test
    fun webSitesPageListsSitesReloginsSignsOutOneAndLogsOutAll() {
        val registry = WebSites.registry(app)
        registry.clear()
        registry.noteLogin("shop.test", byUser = true)
        registry.noteLogin("mail.test", byUser = false)
        registry.noteChallenge("mail.test")
        compose.setContent {
            HanaTheme(dark = false) {
                // Built as MainActivity builds it for the settings screen.
                val entries by registry.entries.collectAsState()
                WebSitesScreen(
                    WebSitesState(entries, { WebHandover.showLogin(app, it) }, { WebSites.login(app).logout(it) }, { WebSites.logoutAll(app) }),
                    onBack = {},
                )
            }
        }
        compose.onNodeWithText("shop.test").assertExists()
        // A challenged site offers re-login on the takeover page.
        compose.onNodeWithText("mail.test").performClick()
        compose.onNodeWithText(tr(R.string.web_btn_re_login)).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebTakeoverActivity::class.java.name, intent.component?.className)
        assertEquals("mail.test", intent.getStringExtra(WebHandover.EXTRA_HOST))

        compose.onNodeWithText("shop.test").performClick()
        compose.onNodeWithText(tr(R.string.web_sign_out_site)).performClick()
        compose.onNodeWithText(tr(R.string.web_signed_out, "shop.test", tr(R.string.web_logout_partial))).assertExists()
        compose.onNodeWithText(tr(R.string.ok)).performClick()
        assertEquals(listOf("mail.test"), registry.list().map { it.host })
        compose.onNodeWithText("shop.test").assertDoesNotExist()

        compose.onNodeWithText(tr(R.string.web_logout_all_title)).performClick()
        compose.onNodeWithText(tr(R.string.web_signout_all_btn)).performClick()
        assertTrue(registry.list().isEmpty())
        compose.onNodeWithText(tr(R.string.web_logged_out_all)).assertExists()
        compose.onNodeWithText(tr(R.string.ok)).performClick()
        compose.onNodeWithText(tr(R.string.web_none)).assertExists()
    }

    private fun launcherApp(pkg: String, label: String) {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "Main" }
            nonLocalizedLabel = label
        })
    }

    @Test
    fun appAccessPageBlocksAndAllowsAnApp() {
        launcherApp("com.example.bank", "Bank")
        app.appAccess.allowAll()
        compose.setContent { HanaTheme(dark = false) { AppAccessScreen(onBack = {}, classifyApps = false) } }
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Bank").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription(tr(R.string.appaccess_deny, "Bank")).performScrollTo().assertIsOn().performClick()
        compose.waitForIdle()
        assertTrue("com.example.bank" in app.appAccess.current().blocked)
        compose.onNodeWithContentDescription(tr(R.string.appaccess_allow, "Bank")).assertIsOff().performClick()
        compose.waitForIdle()
        assertFalse("com.example.bank" in app.appAccess.current().blocked)
    }

    @Test
    fun languageNotificationsRoutesAndProxyPagesWriteWhatTheyShow() {
        val flags = FeatureFlags.get(app)
        flags.setThemeMode(ThemeMode.Light)
        val routes = FileRouteStore.shared(app)
        val fixes = mutableListOf<Fix>()
        var cleared = false
        var saved: String? = null
        var page by mutableStateOf(0)
        compose.setContent {
            HanaTheme(dark = false) {
                when (page) {
                    0 -> LanguageScreen(com.dradedex.agent.i18n.AppLanguage.System, {}, onBack = {})
                    1 -> NotificationsScreen(blockedNotifications, onFix = { fixes += it }, onBack = {})
                    2 -> RoutesScreen(3, onClear = { cleared = true }, onBack = {})
                    else -> NetProxyDialog("", onDismiss = {}, onSave = { saved = NetProxyStore.get(app).save(it) })
                }
            }
        }
        // Appearance: the dark card switches the theme flag.
        compose.onNodeWithText(appearanceLabel(ThemeMode.Dark)).performClick()
        assertEquals(ThemeMode.Dark, flags.themeMode())
        // Notifications: a blocked app offers the one fix that allows them.
        page = 1
        compose.onNodeWithText(tr(R.string.settings_notif_master)).performClick()
        assertEquals(listOf(Fix.AllowNotifications), fixes)
        // Routes: clearing asks first.
        page = 2
        compose.onNodeWithText(tr(R.string.routes_clear_all)).performClick()
        assertFalse(cleared)
        compose.onNodeWithText(RecoveryCopy.CLEAR_ROUTES_CONFIRM).assertExists()
        assertEquals(0, routes.count())
        // Proxy dialog: the typed address is what the store keeps.
        page = 3
        compose.onNodeWithTag("net-proxy-field").performTextReplacement("http://127.0.0.1:8118")
        compose.onNodeWithText(tr(R.string.ok)).performClick()
        assertEquals("http://127.0.0.1:8118", NetProxyStore.get(app).get())
        assertEquals("http://127.0.0.1:8118", saved)
    }

    /** The sandbox page holds the sandbox's settings: its network switch writes the sandbox's flag. */
    @Test
    fun sandboxPageSwitchesTheSandboxNetwork() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val sandbox = SandboxState.get(app).apply { cleared() }
        val before = sandbox.networkAllowed
        compose.setContent { HanaTheme(dark = false) { SandboxScreen {} } }
        compose.onNode(isToggleable()).performClick()
        assertEquals(!before, sandbox.networkAllowed)
    }

    @Test
    fun developerPageSwitchesAutonomySpeedFlagsAndGrounding() {
        val flags = FeatureFlags.get(app)
        flags.setSpeed(com.dradedex.agent.core.agent.SpeedFlags())
        var autonomous by mutableStateOf(false)
        val grounding = GroundingSetting("stub-vision", verified = false)
        val grounded = mutableListOf<Boolean>()
        compose.setContent {
            HanaTheme(dark = false) {
                // Wired as the settings screen wires it: every toggle writes the flags.
                var speed by remember { mutableStateOf(flags.speedFlags()) }
                DeveloperOptionsScreen(
                    speed, { flags.setSpeed(it); speed = it }, onBack = {},
                    autonomous = autonomous, onAutonomous = { autonomous = it },
                    grounding = grounding, onGrounding = { grounded += it },
                )
            }
        }
        compose.onNodeWithTag("dev-autonomous").assertIsOff().performClick()
        assertTrue(autonomous)
        compose.onNodeWithTag("dev-autonomous").assertIsOn()
        compose.onNodeWithTag("dev-batch-steps").performScrollTo().performClick()
        assertTrue(flags.speedFlags().batchSteps)
        compose.onNodeWithTag("dev-grounding-verified").performScrollTo().performClick()
        assertEquals(listOf(true), grounded)
        compose.onNodeWithText(GroundingCopy.subtitle("stub-vision")).assertExists()
    }

    /** The refresh sends the unclassified apps to the Light model and the page groups them by its answer. */
    @Test
    fun appAccessPageClassifiesAppsWithTheLightModel() {
        AndroidKeyStoreStandIn.install()
        ModelServer().use { server ->
            val providers = app.providers
            providers.useStandInAsMain(server.baseUrl + "/v1")
            val providerId = providers.configFor(ModelRole.Main)!!.providerId
            assertTrue(providers.choose(ModelRole.Light, RoleChoice.Model(providers.configOf(providerId, "stub-small").id)))
            // The stand-in echoes the prompt (package, tab, label), so this label carries the answer it gives.
            launcherApp("com.example.bank", "Bank {\"com.example.bank\": {\"category\": \"Finance\", \"reason\": \"banking\"}}")
            compose.setContent { HanaTheme(dark = false) { AppAccessScreen(onBack = {}) } }
            compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("com.example.bank", substring = true).assertExists() }.isSuccess }
            compose.onNodeWithText(tr(R.string.appaccess_refresh)).performClick()
            compose.onNodeWithText(tr(R.string.appaccess_classify_anyway)).performClick()
            compose.waitUntil(20_000) { app.appAccess.current().classifications["com.example.bank"] != null }
            val classified = app.appAccess.current().classifications.getValue("com.example.bank")
            assertEquals(AppCategory.Finance to "banking", classified.category to classified.reason)
            assertTrue(server.lastBody.getValue("/v1/chat/completions").contains("\"stub-small\""))
            val finance = tr(R.string.appaccess_category_finance)
            compose.onNodeWithText("$finance · 1").assertExists()
            compose.onNodeWithText("com.example.bank · $finance · banking").assertExists()
            compose.onNodeWithText(tr(R.string.appaccess_recommend_count, 1)).assertExists()
        }
    }
}
