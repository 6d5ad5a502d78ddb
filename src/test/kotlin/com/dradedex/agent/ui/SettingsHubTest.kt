package com.dradedex.agent.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.core.model.ModelListResult
import com.dradedex.agent.core.replay.Route
import com.dradedex.agent.core.replay.RouteStep
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.core.shell.PairingChannelHealth
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.NetProxyStore
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderPresets
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer

/** The settings hub (status summary, its fix, a page) and the models page over the model stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsHubTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    private val ready = SystemStatus(
        34, BuiltinShellStatus.Running, AccessibilityState.On, HelperRestart.None, true, false, true, false, false,
        true, true, PairingChannelHealth.entries.first(), emptyMap(), false,
    )

    @Test
    fun settingsHubSummarisesTheStatusOpensItsFixAndItsPages() {
        AndroidKeyStoreStandIn.install()
        var models = 0
        val flags = FeatureFlags.get(app)
        flags.setKeepScreenOn(false)
        compose.setContent { HanaTheme(dark = false) { SettingsScreen(app.providers, ready, "15", {}, {}, { models++ }) } }
        // With no main model the summary reports it, and its link opens the models page.
        compose.onNodeWithTag("settings-status").assertExists()
        // The WeChat tile's status pill says it is not connected while no account is bound.
        compose.onNodeWithText(tr(R.string.wechat_status_disconnected)).assertExists()
        compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("settings-status"))).performClick()
        assertEquals(1, models)
        // The during-work page writes its switches to the flags.
        compose.onNodeWithText(tr(R.string.settings_during_work)).performScrollTo().performClick()
        compose.onNodeWithText(tr(R.string.settings_keep_screen_title)).performClick()
        assertTrue(flags.keepScreenOn())
    }

    @Test
    fun theAdvancedGroupCountsTheSavedRoutes() {
        AndroidKeyStoreStandIn.install()
        app.routes.put(Route("r", "Open Notes", 0, listOf("com.example.notes"), emptyMap(), listOf(RouteStep("phone_launch_app", "{}")), lastUsedMs = 0))
        compose.setContent { HanaTheme(dark = false) { SettingsScreen(app.providers, ready, "15", {}, {}, {}) } }
        // The count is read off the main thread.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("1 route", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun modelsPageOpensAProviderRefreshesItsModelsAndRemovesIt() {
        AndroidKeyStoreStandIn.install()
        ModelServer(key = "sk-test").use { server ->
            val store = app.providers
            val p = store.saveProvider(
                Provider(store.newProviderId("Stand-in"), "Stand-in", ProviderPresets.custom.kind, server.baseUrl + "/v1", listOf(ModelOption("stub-large"))),
                listOf("sk-test"), tested = true,
            )
            compose.setContent { HanaTheme(dark = false) { ModelsScreen(store, onBack = {}, onOpenSpeech = {}) } }
            // The on-device model's card is on the page: its switch turns the on-device model on.
            compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("mnn-pocket-bento-card"))).performScrollTo().performClick()
            assertTrue(FeatureFlags.get(app).edgePocketEnabled())
            // A model typed by hand in the Main picker is listed through the provider and picked.
            compose.onNodeWithTag("role-main").performScrollTo().performClick()
            compose.onNodeWithTag("manual-model-${p.id}").performScrollTo().performTextReplacement("stub-small")
            compose.onNodeWithText("Use this model").performScrollTo().performClick()
            compose.waitUntil(10_000) { store.roles.value.resolve(ModelRole.Main) == ProviderConfig.idOf(p.id, "stub-small") }
            compose.onNodeWithTag("role-picker").assertDoesNotExist()
            compose.onNodeWithTag("provider-${p.id}").performScrollTo().performClick()
            compose.onNodeWithTag("provider-detail").assertExists()
            // Refresh lists the provider's models from the server.
            compose.onNodeWithContentDescription(ModelsCopy.REFRESH).performClick()
            compose.waitUntil(10_000) { store.provider(p.id)?.models?.any { it.id == "stub-small" } == true }
            compose.onNodeWithText(ModelsCopy.DELETE).performScrollTo().performClick()
            compose.onNodeWithTag("provider-delete-confirm").performClick()
            compose.waitUntil(5_000) { store.provider(p.id) == null }
            compose.onNodeWithTag("provider-detail").assertDoesNotExist()
        }
    }

    /** With none set the hub's proxy row opens the dialog; a bad address stays there with its message, a saved one carries a provider test. */
    @Test
    fun proxyRowSavesAProxyThatCarriesAProviderTest() = ModelServer().use { proxy ->
        val store = NetProxyStore.get(app)
        store.save("")
        try {
            compose.setContent { HanaTheme(dark = false) { SettingsScreen(app.providers, ready, "15", {}, {}, {}) } }
            // With none set the row reads "Not set", with no web pages note.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(NetProxyCopy.TITLE) and hasText(tr(R.string.settings_not_set))).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(compose.onAllNodesWithText("web pages", substring = true).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText(NetProxyCopy.TITLE).performScrollTo().performClick()
            compose.onNodeWithTag("net-proxy-field").performTextReplacement("::not a proxy::")
            compose.onNodeWithText(tr(R.string.ok)).performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("not a proxy address", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("", store.get())
            compose.onNodeWithTag("net-proxy-field").performTextReplacement(proxy.baseUrl)
            compose.onNodeWithText(tr(R.string.ok)).performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithTag("net-proxy-field").fetchSemanticsNodes().isEmpty() }
            // The provider test for a host only the proxy reaches goes through it.
            val listed = runBlocking { ProviderStore.listAvailable(ProviderPresets.custom.kind, "", "http://models.invalid/v1", emptyMap()) }
            assertTrue(listed is ModelListResult.Listed)
            assertEquals(1, proxy.requests.get())
        } finally {
            store.save("")
        }
    }

    /** The run stats page, opened from developer options, carries its own title. */
    @Test
    fun runStatsPageCarriesItsOwnTitle() {
        compose.setContent { HanaTheme(dark = false) { SettingsScreen(app.providers, ready, "15", {}, {}, {}) } }
        compose.onNodeWithText(tr(R.string.settings_developer)).performScrollTo().performClick()
        compose.onNodeWithText(RunMetricsCopy.STATS_TITLE).performScrollTo().performClick()
        compose.onNodeWithText(RunMetricsCopy.STATS_TITLE).assertExists()
        compose.onNodeWithText(tr(R.string.settings_developer)).assertDoesNotExist()
    }

    /** The self-check page runs the app's checks over the status and shows their report. */
    @Test
    fun selfCheckPageRunsTheChecksAndShowsTheReport() {
        compose.setContent { HanaTheme(dark = false) { SelfCheckScreen(ready) {} } }
        compose.onNodeWithTag("selfcheck-start").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("selfcheck-report").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(app.getString(R.string.selfcheck_again)).assertExists()
        compose.onNodeWithTag("selfcheck-report").assertExists()
    }
}
