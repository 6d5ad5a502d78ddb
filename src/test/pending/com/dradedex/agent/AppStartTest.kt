package com.dradedex.agent

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderPresets
import com.dradedex.agent.settings.RoleChoice
import com.dradedex.agent.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 21: the app starts from the manifest, HanaApp then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<HanaApp>()

    @Test
    fun firstStartShowsTheOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("welcome-start").assertIsDisplayed()
        }
    }

    @Test
    fun withAMainModelTheChatShows() {
        val store = app.providers
        val p = store.saveProvider(
            Provider(store.newProviderId("Stand-in"), "Stand-in", ProviderPresets.custom.kind, "http://127.0.0.1:9/v1", listOf(ModelOption("stub-large"))),
            listOf("sk-test"), tested = true,
        )
        assertTrue(store.choose(ModelRole.Main, RoleChoice.Model(store.configOf(p.id, "stub-large").id)))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onAllNodesWithTag("welcome-start").assertCountEquals(0)
            // The chat's composer is the screen's one text field.
            compose.onAllNodes(hasSetTextAction()).assertCountEquals(1)
        }
    }
}
