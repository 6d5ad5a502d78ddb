package com.dradedex.agent.ui

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Source page: where an answer came from, read from its run's log. */
@RunWith(RobolectricTestRunner::class)
class SourceScreenTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule val rules = host.second

    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    @Test
    fun theSourcePageShowsWhereTheAnswerWasSeen() {
        val runs = RunStore(app)
        val run = runs.open("find the opening hours").id
        runs.append(run, RunEvent.Activity(1L, 1, "open", "Opened the maps app"))
        runs.append(run, RunEvent.Activity(1L, 2, "write", "Set a timer", effect = "failed"))
        runs.append(run, RunEvent.Media(2L, 3, "com.example.maps", 1))
        val model = SourceViewModel(runs, run, "Open until 22:00.") { pkg -> if (pkg == "com.example.maps") "Maps" else pkg }
        compose.setContent { HanaTheme { SourceScreen(model) {} } }
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("source-place").assertExists() }.isSuccess }
        compose.onNodeWithTag("source-place").assertTextEquals("Maps")
        compose.onNodeWithText("Open until 22:00.").assertExists()
        compose.onNodeWithText("\u2022 Opened the maps app").assertExists()
        compose.onNodeWithText("\u2022 Set a timer · Failed").assertExists()
    }

    @Test
    fun evidenceNamesAppsByLabelAndIsNullForARunWithoutAny() {
        val events = listOf(
            RunEvent.ToolResult(1L, 1, "screenshot", "{}", screenshotId = 4),
            RunEvent.Media(2L, 4, "Checkout page", 1),
        )
        val source = evidenceSource(events) { "never" }!!
        // A place that is not a package name is kept as written; the screen is listed once.
        assertEquals(EvidenceSource("Checkout page", listOf(4)), source)
        assertNull(evidenceSource(listOf(RunEvent.State(1L, "started"))) { it })
    }
}
