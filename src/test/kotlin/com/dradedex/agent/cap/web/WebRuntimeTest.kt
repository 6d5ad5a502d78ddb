package com.dradedex.agent.cap.web

import android.app.Application
import android.webkit.CookieManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.cap.web.KeptPageClose
import com.dradedex.agent.web.WebTakeoverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebRuntimeTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aKeptPageStaysWithinTheBudgetAndItsCloseIsReported() {
        val budget = TabBudget(max = 1)
        val keeper = PageKeeper(app, budget)
        val closed = mutableListOf<Pair<String?, String>>()
        keeper.onClosed = { page, reason -> closed += page.runId to reason.wire }

        // Another holder has the only slot: no page can be kept.
        budget.take("other")
        assertFalse(keeper.keep(WebTab("t1", "http://127.0.0.1/a"), "chat-1", "run-1"))
        assertNull(keeper.page.value)
        budget.release("other")

        assertTrue(keeper.keep(WebTab("t1", "http://127.0.0.1/a"), "chat-1", "run-1"))
        assertEquals("chat-1", keeper.page.value?.conversationId)
        // A new page takes the kept one's place; the old one's close is reported on its run.
        assertTrue(keeper.keep(WebTab("t2", "http://127.0.0.1/b"), "chat-2", "run-2"))
        assertEquals(listOf<Pair<String?, String>>("run-1" to KeptPageClose.Replaced.wire), closed)
        assertEquals("chat-2", keeper.page.value?.conversationId)
        keeper.close(KeptPageClose.User)
        keeper.close(KeptPageClose.User)
        assertEquals("run-2" to KeptPageClose.User.wire, closed.last())
        assertEquals(2, closed.size)
        assertEquals(0, budget.used)
    }

    @Test
    fun signedInSitesListReloginSignOutOfOneAndLogOutOfAll() {
        val registry = WebSites.registry(app)
        registry.clear()
        registry.noteLogin("shop.test", byUser = false, now = 1_000)
        registry.noteChallenge("shop.test", now = 2_000)
        assertEquals(setOf("shop.test"), registry.challengedSites(now = 3_000))
        assertEquals(emptySet<String>(), registry.challengedSites(now = 2_000 + SiteEntry.CHALLENGE_MS))

        // Re-login: the takeover page opens on the site and Done notes the user's own sign-in.
        WebHandover.showLogin(app, "shop.test")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebTakeoverActivity::class.java.name, intent.component?.className)
        val page = Robolectric.buildActivity(WebTakeoverActivity::class.java, intent).setup().get()
        val bar = (page.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout)
        (bar.getChildAt(0) as Button).performClick()
        assertTrue(page.isFinishing)
        val entry = registry.list().single()
        assertTrue(entry.loggedInByUser)
        assertFalse(entry.challenged(System.currentTimeMillis()))

        registry.noteLogin("mail.test", byUser = true)
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://shop.test", "sid=1")
        cookies.setCookie("https://mail.test", "sid=2")
        WebSites.login(app).logout("shop.test")
        assertEquals(listOf("mail.test"), registry.list().map { it.host })

        WebSites.logoutAll(app)
        assertTrue(registry.list().isEmpty())
        assertTrue(cookies.getCookie("https://mail.test").isNullOrEmpty())
        // The registry is kept on disk: a new one over the same folder reads the same list.
        assertTrue(SiteRegistry(java.io.File(app.filesDir, "web")).list().isEmpty())
    }

    @Test
    fun staleWebFilesAreCleared() {
        val gate = tmp.newFolder("gate")
        val old = java.io.File(gate, "web/dl/old.pdf").apply { parentFile!!.mkdirs(); writeText("x"); setLastModified(0) }
        val fresh = java.io.File(app.cacheDir, "web/new.txt").apply { parentFile!!.mkdirs(); writeText("y") }
        assertEquals(1, WebFiles.clearStale(app, gate))
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }
}
