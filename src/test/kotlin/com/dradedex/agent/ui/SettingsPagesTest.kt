package com.dradedex.agent.ui

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.model.Usage
import com.dradedex.agent.core.remote.RemoteTask
import com.dradedex.agent.core.remote.RemoteTasks
import com.dradedex.agent.core.remote.StartOutcome
import com.dradedex.agent.core.usage.UsageKey
import com.dradedex.agent.core.usage.UsageLedger
import com.dradedex.agent.core.usage.UsagePurpose
import com.dradedex.agent.mcp.McpRuntime
import com.dradedex.agent.settings.KeyCipher
import com.dradedex.agent.settings.McpSettings
import com.dradedex.agent.settings.McpUsbSettings
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.RelaySettings
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private val dir: File = Files.createTempDirectory("settings-pages").toFile()

    private object Flip : KeyCipher {
        override fun encrypt(plain: ByteArray) = ByteArray(plain.size) { (plain[it].toInt() xor 0x5a).toByte() }
        override fun decrypt(sealed: ByteArray) = encrypt(sealed)
    }

    @Test
    fun usagePageRanksProvidersAndFiltersModels() {
        val ledger = UsageLedger(File(dir, "usage.json"))
        ledger.record(UsageKey("a", "alpha-1", UsagePurpose.Main), Usage(1500, 500))
        ledger.record(UsageKey("b", "beta-1", UsagePurpose.Light), Usage(400, 100))
        ledger.record(UsageKey("gone", "old-1", UsagePurpose.Main), Usage(100, 0))
        val providers = MutableStateFlow(
            listOf(
                Provider("a", "Alpha", ProviderConfig.Kind.entries.first(), "http://127.0.0.1:1"),
                Provider("b", "Beta", ProviderConfig.Kind.entries.first(), "http://127.0.0.1:2"),
            ),
        )
        compose.setContent { HanaTheme(dark = false) { UsageScreen(ledger, providers, onBack = {}) } }

        compose.onNodeWithTag("usage-total").assertTextContains("2.6K")
        // Provider rows carry their share; a provider no longer configured is marked removed.
        compose.onNodeWithTag("usage-rank-provider-a").assertTextContains("2.0K · 76%")
        compose.onNodeWithTag("usage-rank-provider-gone").assertTextContains("gone (${UsageCopy.DELETED})")
        // Picking Beta narrows the model ranking to its models; tapping it again clears the pick.
        compose.onNodeWithTag("usage-rank-provider-b").performScrollTo().performClick()
        compose.onNodeWithTag("usage-rank-model-b-beta-1").performScrollTo().assertTextContains("100%", substring = true)
        compose.onNodeWithTag("usage-rank-model-a-alpha-1").assertDoesNotExist()
        compose.onNodeWithTag("usage-chip-all").performScrollTo().performClick()
        compose.onNodeWithTag("usage-rank-model-a-alpha-1").performScrollTo().assertExists()
        assertEquals("2.6K tokens this week", UsageCopy.settingsValue(2600))
        assertEquals(null, UsageCopy.settingsValue(0))
    }

    @Test
    fun computerAccessTogglesUsbAndRegeneratesToken() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val tasks = object : RemoteTasks {
            override fun start(goal: String, conversation: String?): StartOutcome = error("not used")
            override fun get(id: String): RemoteTask? = null
            override fun list(limit: Int): List<RemoteTask> = emptyList()
            override fun answer(id: String, text: String) = false
            override fun cancel(id: String) = false
            override fun steer(id: String, text: String): String? = null
        }
        val mcp = McpRuntime(
            context,
            McpSettings(dir, Flip),
            McpUsbSettings(dir, nonce = { "n" }, scriptFile = { null }),
            tasks,
            null,
            RelaySettings(dir, Flip),
            port = 0,
        )
        val before = mcp.settings.token()
        compose.setContent { HanaTheme(dark = false) { McpScreen(mcp, onBack = {}) } }

        compose.onNodeWithTag("mcp-usb").assertIsOff()
        compose.onNodeWithText(context.getString(com.dradedex.agent.R.string.mcp_usb_title)).performClick()
        compose.waitUntil(5_000) { mcp.usb.enabled.value }
        compose.onNodeWithTag("mcp-usb").assertIsOn()
        compose.waitUntil(5_000) { mcp.boundPort != null }

        compose.onNodeWithText(context.getString(com.dradedex.agent.R.string.mcp_regenerate)).performClick()
        compose.waitUntil(5_000) { mcp.settings.token() != before }
        val token = mcp.settings.token()
        compose.onNodeWithText(token.take(6) + "…" + token.takeLast(4)).assertExists()
        assertNotEquals(before, token)
        mcp.stop()
    }
}
