package com.dradedex.agent.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.wechat.WechatApi
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.WechatBotApiStandIn

/** The WeChat settings page: bind the owner's account by the QR code it shows, then unbind. */
@RunWith(RobolectricTestRunner::class)
class WechatSettingsPageTest {
    companion object {
        private lateinit var api: WechatBotApiStandIn

        @JvmStatic @BeforeClass
        fun standIn() {
            api = WechatBotApiStandIn(pollMs = 200)
            System.setProperty(WechatApi.BASE_URL_PROPERTY, api.baseUrl)
        }

        @JvmStatic @AfterClass
        fun close() {
            api.close()
            System.clearProperty(WechatApi.BASE_URL_PROPERTY)
        }
    }

    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    @Test
    fun bindByQrThenUnbind() {
        AndroidKeyStoreStandIn.install()
        val runtime = ApplicationProvider.getApplicationContext<HanaApp>().wechat
        compose.setContent { HanaTheme { WechatSettingsScreen(runtime) {} } }
        compose.onNodeWithText("Connect WeChat").performScrollTo().performClick()

        // The code on screen carries the bot API's QR content; the owner scans it.
        val qr = hasContentDescription("${api.baseUrl}/qr/", substring = true)
        compose.waitUntil(10_000) { compose.onAllNodes(qr).fetchSemanticsNodes().isNotEmpty() }
        val content = compose.onNode(qr).fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single()
        api.scan(content.substringAfterLast('/'), "owner-1")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Disconnect")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("owner-1", runtime.store.account()!!.ownerId)

        compose.onNodeWithText("Disconnect").performScrollTo().performClick()
        compose.onAllNodesWithText("Disconnect")[1].performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Connect WeChat")).fetchSemanticsNodes().isNotEmpty() }
        assertNull(runtime.store.account())
    }
}
