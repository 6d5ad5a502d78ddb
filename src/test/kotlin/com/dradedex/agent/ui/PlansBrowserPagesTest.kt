package com.dradedex.agent.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.browser.UserBrowser
import com.dradedex.agent.core.trigger.TriggerDefinition
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.task.TriggerRuntime
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Plans and Browser pages, built as MainActivity builds their routes. */
@RunWith(RobolectricTestRunner::class)
class PlansBrowserPagesTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    @Test
    fun plansPageOpensTheChatRunsNowReschedulesStopsAndDeletesPlans() {
        val now = System.currentTimeMillis()
        TriggerRuntime.schedule(app, TriggerDefinition("t1", "c1", "water the plants", now + 3_600_000, intervalMs = 3_600_000))
        TriggerRuntime.schedule(app, TriggerDefinition("t2", "c2", "pay the rent", now + 7_200_000))
        val opened = mutableListOf<String>()
        compose.setContent { HanaTheme(dark = false) { PlansScreen(app, onBack = {}) { opened += it } } }
        compose.onNodeWithText(tr(R.string.plans_running_n, 2)).assertExists()

        compose.onNodeWithText("water the plants").performClick()
        compose.onNodeWithText(tr(R.string.plans_open_chat)).performClick()
        assertEquals(listOf("c1"), opened)
        // Run now fires the plan through its alarm's receiver, which starts its goal as a task.
        compose.onNodeWithText("water the plants").performClick()
        compose.onNodeWithText(tr(R.string.plans_run_now)).performClick()
        compose.waitForIdle()
        assertEquals("water the plants", shadowOf(app).nextStartedService.getStringExtra(TaskService.EXTRA_GOAL))

        // Edit time: a past time is refused and the dialog stays; a future one reschedules the plan.
        val at = java.time.LocalDateTime.now().plusDays(2).withSecond(0).withNano(0)
        compose.onNodeWithText("water the plants").performClick()
        compose.onNodeWithText(tr(R.string.plans_edit_time)).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("2001-01-01 08:00")
        compose.onNodeWithText(tr(R.string.confirm_save)).performClick()
        compose.onNodeWithText(tr(R.string.plans_need_future)).assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement(at.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
        compose.onNodeWithText(tr(R.string.confirm_save)).performClick()
        val expected = at.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(expected, TriggerRuntime.list(app).first { it.id == "t1" }.nextAtMs)

        // Switching a plan off moves it to the stopped tab, where it can be deleted.
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("pay the rent"))).performClick()
        assertFalse(TriggerRuntime.list(app).first { it.id == "t2" }.enabled)
        compose.onNodeWithTag("plans-segment-stopped").performClick()
        compose.onNodeWithText("pay the rent").performClick()
        compose.onNodeWithText(tr(R.string.confirm_delete)).performClick()
        compose.onNodeWithText(tr(R.string.plans_remove_title)).assertExists()
        compose.onNodeWithText(tr(R.string.confirm_delete)).performClick()
        assertEquals(listOf("t1"), TriggerRuntime.list(app).map { it.id })
        compose.onNodeWithText(tr(R.string.plans_none_stopped)).assertExists()
    }

    @Test
    fun browserPageOpensAnAddressLoadsTheNextAndReopensItFromRecentPages() {
        val browser = UserBrowser.of(app)
        var root: View? = null
        compose.setContent { HanaTheme(dark = false) { root = LocalView.current; BrowserScreen(browser) {} } }
        val first = "http://127.0.0.1:8765/menu"
        val next = "http://127.0.0.1:8765/tea"
        compose.onNodeWithTag("browser-address").performTextInput(first)
        compose.onNodeWithTag("browser-address").performImeAction()
        compose.onNodeWithTag("browser-page-address").assert(hasText(first))
        compose.onNodeWithContentDescription("Stop").assertExists()

        // Robolectric's WebView fetches nothing: from here it reports each load as started and finished.
        fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }
        val web = root!!.rootView.webView()!!
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        // A page asking before it is left: its dialog's confirm reads Leave and answers it.
        var answered = 0
        shadowOf(web).webChromeClient.onJsBeforeUnload(web, first, "", JsResult { answered++ })
        compose.onNodeWithText(tr(R.string.browser_leave)).performClick()
        assertEquals(1, answered)
        compose.onNodeWithTag("browser-page-address").performTextReplacement(next)
        compose.onNodeWithTag("browser-page-address").performImeAction()
        compose.waitForIdle()
        assertEquals(next, browser.page.value?.url)
        compose.onNodeWithContentDescription("Stop").assertDoesNotExist()

        // Closed, the start page lists the site once, by its latest page, and opens it again.
        compose.onNodeWithTag("browser-close").performClick()
        compose.onNodeWithTag("recent-$first").assertDoesNotExist()
        compose.onNodeWithTag("recent-$next").performClick()
        assertEquals(next, browser.page.value?.url)
        browser.closePage()
        // The start page's Clear empties the recent pages.
        compose.onNodeWithTag("recent-clear").performClick()
        compose.onNodeWithTag("recent-$next").assertDoesNotExist()
        assertTrue(browser.recent.entries.value.isEmpty())
    }
}
