package com.dradedex.agent.browser

import com.dradedex.agent.cap.web.SiteEntry
import com.dradedex.agent.core.cap.web.WebUrlPolicy
import com.dradedex.agent.ui.ClearRecentPages
import com.dradedex.agent.ui.SiteIconFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowserStartTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun startPageShowsFavoritesAndRecentPagesAndClearsThem() {
        val file = File(tmp.root, "recent.json")
        val recent = RecentPages(file)
        recent.note(RecentItem("https://shop.test/a", "", "shop.test", false, 1_000))
        recent.note(RecentItem("https://shop.test/b", "Cart", "shop.test", false, 2_000))
        recent.note(RecentItem("https://find.test/?q=tea", "tea", null, true, 3_000))
        val looks = SiteLooks(tmp.newFolder("icons"))
        val rows = StartPageModel.recentRows(RecentPages(file).entries.value) {
            SiteLooks.faceOf(it, looks.entries.value, looks::request).name
        }
        assertEquals(listOf("tea", "Cart"), rows.map { it.title })
        assertEquals("5 minutes ago", StartPageModel.relativeTime(0, 5 * 60_000))
        assertEquals(File(tmp.root, "icons/shop.test.png"), SiteIconFile(looks)("shop.test"))

        val edits = FavoriteEdits(File(tmp.root, "favorites.json"))
        edits.add("news.test")
        edits.remove("bank.test")
        val sites = listOf(SiteEntry("bank.test", loggedInByUser = true), SiteEntry("mail.test", loggedInByUser = true))
        val favorites = BrowserFavorites.combine(edits.edits.value, sites)
        assertEquals(listOf("mail.test", "news.test"), favorites.map { it.host })
        assertTrue(BrowserFavorites.contains(favorites, "news.test"))
        assertFalse(BrowserFavorites.contains(favorites, "bank.test"))
        assertTrue(BrowserFavorites.loggedIn(sites, "bank.test"))

        ClearRecentPages(recent)()
        assertTrue(RecentPages(file).entries.value.isEmpty())
    }

    @Test
    fun typedInputOpensAnAddressOrSearches() {
        assertEquals("https://shop.test/cart", WebUrlPolicy.addressOf("shop.test/cart"))
        assertEquals("http://127.0.0.1:8080/x", WebUrlPolicy.addressOf("http://127.0.0.1:8080/x"))
        assertNull(WebUrlPolicy.addressOf("green tea price"))
        assertNull(WebUrlPolicy.addressOf("tea"))
        assertEquals("shop.test", WebUrlPolicy.host("https://Shop.Test/a?b"))
        assertNull(WebUrlPolicy.host("file:///sdcard/a.html"))
    }
}
