package com.dradedex.agent.browser

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.cap.web.WebTab
import com.dradedex.agent.ui.BrowserScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserBrowserTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tmp = TemporaryFolder()
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun theBrowserPageOpensSearchesSwitchesToDesktopAddsAFavoriteFindsAndAsks() {
        com.dradedex.agent.i18n.UiText.source = com.dradedex.agent.i18n.ResourceTexts { context.resources }
        System.setProperty(UserBrowser.SEARCH_PROPERTY, "http://127.0.0.1:9/find?q=")
        val browser = UserBrowser(context, tmp.newFolder("browser"))
        browser.sites.clear()
        browser.sites.noteLogin("mail.test", byUser = true)
        browser.recent.note(RecentItem("https://news.test/today", "Today", "news.test", false, System.currentTimeMillis()))
        var left = false
        compose.setContent { BrowserScreen(browser, onBack = { left = true }) }

        // The start page: the signed-in site as a favorite and the recent page.
        compose.onNodeWithTag("favorite-mail.test").assertExists()
        compose.onNodeWithText("Today").assertExists()

        // A typed address opens as a page; the page bar and the page take the screen.
        compose.onNodeWithTag("browser-address").performTextInput("shop.test/cart")
        compose.onNodeWithTag("browser-address").performImeAction()
        compose.waitForIdle()
        assertEquals("https://shop.test/cart", browser.page.value?.url)
        compose.onNodeWithTag("browser-page").assertExists()
        assertEquals("https://shop.test/cart", browser.recent.entries.value.first().url)

        // Desktop mode and a favorite from the more menu.
        compose.onNodeWithTag("browser-more").performClick()
        compose.onNodeWithText("Desktop site").performClick()
        assertTrue(browser.page.value!!.desktop)
        compose.onNodeWithTag("browser-more").performClick()
        compose.onNodeWithText("Add to favorites").performClick()
        assertEquals(true, browser.favorites.edits.value["shop.test"])

        // Find in page: typed text now finds instead of opening.
        compose.onNodeWithTag("browser-more").performClick()
        compose.onNodeWithText("Find in page").performClick()
        compose.onNodeWithTag("browser-page-address").performTextInput("tea")
        compose.onNodeWithTag("browser-page-address").performImeAction()
        assertEquals("https://shop.test/cart", browser.page.value?.url)

        // Ask about the page: the question goes to the chat with the page's address.
        compose.onNodeWithTag("page-ask").performTextInput("Is this cheaper elsewhere?")
        compose.onNodeWithTag("page-ask-send").performClick()
        val ask = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, ask.action)
        assertEquals("Is this cheaper elsewhere?\n\nhttps://shop.test/cart", ask.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithTag("page-ask-overlay").assertExists()

        // Back leaves find mode, then with no history closes the page; a search opens next.
        compose.onNodeWithTag("browser-back").performClick()
        compose.onNodeWithTag("browser-back").performClick()
        compose.waitForIdle()
        assertNull(browser.page.value)
        compose.onNodeWithTag("browser-address").performTextReplacement("green tea")
        compose.onNodeWithTag("browser-address").performImeAction()
        assertEquals("http://127.0.0.1:9/find?q=green+tea", browser.page.value?.url)
        assertFalse(browser.page.value!!.desktop)
        assertFalse(left)
        System.clearProperty(UserBrowser.SEARCH_PROPERTY)
    }

    @Test
    fun aLentPageFollowsItsBorrowerUntilTheLoanEnds() {
        val loans = PageLoans<WebTab>()
        val seen = mutableListOf<String>()
        val borrower = object : PageLoans.Borrower<WebTab> {
            var refuse = false
            override fun take(lent: WebTab) = !refuse.also { seen += "take ${lent.id}" }
            override fun giveBack(lent: WebTab) { seen += "back ${lent.id}" }
            override fun swap(previous: WebTab, next: WebTab) { seen += "swap ${previous.id}>${next.id}" }
            override fun adopt(lent: WebTab) = true.also { seen += "adopt ${lent.id}" }
            override fun touched() { seen += "touch" }
        }
        val loan = loans.lend(WebTab("t1", "https://shop.test/"))
        assertTrue(loans.bind(loan, borrower))
        loans.touched()
        loans.touched()
        loans.swap(WebTab("t2", "https://shop.test/cart"))
        assertEquals(2, loan.touches)
        assertEquals("t2", loan.tab.id)
        assertTrue(loans.end(keep = true))
        // Nothing is bound after the end: touches go nowhere.
        loans.touched()
        assertEquals(listOf("take t1", "touch", "touch", "swap t1>t2", "adopt t2"), seen)

        // A borrower that refuses leaves no loan bound; a new loan gives the old one back.
        borrower.refuse = true
        assertFalse(loans.bind(loans.lend(WebTab("t3", "")), borrower))
        assertNull(loans.current)
        borrower.refuse = false
        val first = loans.lend(WebTab("t4", ""))
        loans.bind(first, borrower)
        loans.bind(loans.lend(WebTab("t5", "")), borrower)
        assertEquals(listOf("take t3", "take t4", "back t4", "take t5"), seen.drop(5))
        assertFalse(loans.end())
        assertEquals("back t5", seen.last())
    }
}
