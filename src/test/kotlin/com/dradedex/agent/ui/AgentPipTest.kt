package com.dradedex.agent.ui

import android.graphics.Bitmap
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.phone.display.PipInput
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent's screen in picture-in-picture, with touch-through. */
@RunWith(RobolectricTestRunner::class)
class AgentPipTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    /** The agent's screen as the window reaches it: what it was sent. */
    private class Screen : PipInput {
        val sent = mutableListOf<String>()
        override suspend fun tap(fx: Float, fy: Float) { sent += "tap %.1f %.1f".format(fx, fy) }
        override suspend fun swipe(points: List<Pair<Float, Float>>, durationMs: Long) { sent += "swipe ${points.size}" }
        override suspend fun back() { sent += "back" }
    }

    @Test
    fun touchesPassThroughToTheAgentsScreenAndTheWindowCloses() {
        val screen = Screen()
        val frame = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888)
        var closed = false
        compose.setContent {
            HanaTheme(dark = false) {
                AgentPip(
                    PipUi(visible = true), frame, false, true, 0f, 0f, {}, {}, {}, {},
                    { closed = true }, {}, screen, touchWritable = true, audioAmp = 0f,
                )
            }
        }
        compose.onNodeWithTag("agent-pip").assertExists()
        // A tap in the middle of the window's screen reaches the middle of the agent's screen.
        compose.onNodeWithTag("pip-screen").performTouchInput { click(center) }
        compose.waitUntil(5_000) { screen.sent.isNotEmpty() }
        assertEquals("tap 0.5 0.5", screen.sent.first())
        compose.onNodeWithTag("pip-close").performClick()
        assertTrue(closed)
    }

    /** Flung to a bottom corner, the whole window, its control row too, stays above the composer. */
    @Test
    fun aWindowSettledAtTheBottomStaysAboveTheComposer() {
        compose.setContent {
            HanaTheme(dark = false) {
                AgentPip(
                    PipUi(visible = true), Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888), false, true, 0f, 100f,
                    {}, {}, {}, {}, {}, {}, null, touchWritable = false, audioAmp = 0f,
                )
            }
        }
        compose.onNodeWithTag("agent-pip").performTouchInput { swipeDown(centerY, centerY + 2000f) }
        compose.waitForIdle()
        val bottom = compose.onNodeWithTag("agent-pip").fetchSemanticsNode().boundsInRoot.bottom
        assertTrue(bottom <= compose.onRoot().fetchSemanticsNode().size.height - 100f)
    }

    /** The expand button widens the window through the chat's model, over its scrim; the chevron collapses it. */
    @Test
    fun theExpandButtonExpandsTheWindowAndTheChevronCollapsesIt() {
        val vm = ApplicationProvider.getApplicationContext<HanaApp>().chat
        var opened = 0
        compose.setContent {
            HanaTheme(dark = false) {
                AgentPip(
                    vm.ui.collectAsState().value.pip.copy(visible = true), Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888),
                    false, true, 0f, 0f, vm::attendPip, ExpandPipAction(vm), vm::collapsePip, { opened++ }, vm::closePip, vm::restorePip,
                    null, touchWritable = false, audioAmp = 0f,
                )
            }
        }
        val width = { compose.onNodeWithTag("agent-pip").fetchSemanticsNode().size.width }
        val small = width()
        compose.onNodeWithTag("pip-expand").performClick()
        assertTrue(vm.ui.value.pip.expanded)
        assertTrue(width() > small)
        // The caller's own open (the chat scrolled to its last message) still runs.
        assertEquals(1, opened)
        compose.onNodeWithTag("pip-expand").performClick()
        assertFalse(vm.ui.value.pip.expanded)
        assertEquals(small, width())
    }
}
