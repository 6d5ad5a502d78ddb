package com.dradedex.agent.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.memory.MemoryKind
import com.dradedex.agent.core.memory.MemorySource
import com.dradedex.agent.core.memory.MemoryStatus
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn

/** The memory and skills page over the app's memory runtime. */
@RunWith(RobolectricTestRunner::class)
class MemoryPageTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private fun skill(name: String) =
        "---\nname: $name\ndisplay: ${name.replace('-', ' ')}\ndescription: does $name\n---\n## When to use\nAlways\n## Steps\n1. Go\n"

    private fun until(what: () -> Boolean) = compose.waitUntil(10_000) { what() }

    @Test
    fun searchAddEditPinDeleteApproveAndClearAll() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<HanaApp>()
        val memory = app.memory
        val store = memory.store()
        val src = MemorySource("manual", atMs = 1)
        store.add(MemoryKind.fact, "Sister is called Ana", listOf("sister"), src)
        store.add(MemoryKind.preference, "Likes green tea", listOf("tea"), src)
        store.add(MemoryKind.procedure, "Open mail first", listOf("mail"), src)
        Thread.sleep(2) // pending memories list newest first: a later millisecond keeps their order
        store.add(MemoryKind.procedure, "Close every tab", listOf("tabs"), src)
        memory.skills().draft("tidy-inbox", skill("tidy-inbox"))
        memory.skills().draft("spam-sweep", skill("spam-sweep"))
        val vm = runBlocking { memory.createMemoryViewModel(CoroutineScope(SupervisorJob() + Dispatchers.Main)) }
        compose.setContent { HanaTheme { MemoryScreen(vm) {} } }
        fun rows() = compose.onAllNodesWithTag("memory-row").fetchSemanticsNodes().size
        fun item(text: String) = store.items.value.single { it.content == text }
        until { rows() == 2 }

        // Search narrows the rows; closing the search shows them all again.
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("tea")
        until { rows() == 1 }
        compose.onNodeWithText("Likes green tea").assertExists()
        compose.onNodeWithContentDescription("Search").performClick()
        until { rows() == 2 }

        compose.onNodeWithText("Add a memory").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Born in Porto")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("porto city")
        compose.onNodeWithTag("memory-save").performClick()
        until { store.items.value.any { it.content == "Born in Porto" } }
        assertEquals(listOf("porto", "city"), item("Born in Porto").keywords)

        compose.onNodeWithText("Born in Porto").performScrollTo().performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Born in Lisbon")
        compose.onNodeWithTag("memory-save").performClick()
        until { store.items.value.any { it.content == "Born in Lisbon" } }

        compose.onNodeWithText("Born in Lisbon").performScrollTo().performClick()
        compose.onNodeWithText("Pin").performClick()
        until { item("Born in Lisbon").pinned }

        compose.onNodeWithText("Sister is called Ana").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()
        until { store.items.value.none { it.content == "Sister is called Ana" } }

        // Pending (newest first): approve one memory and reject the other, then accept one skill draft and turn down the other.
        compose.onNodeWithTag("segment-Pending").performScrollTo().performClick()
        compose.onAllNodesWithText("OK")[0].performScrollTo().performClick()
        until { item("Close every tab").status == MemoryStatus.active }
        compose.onAllNodesWithText("No thanks")[0].performScrollTo().performClick()
        until { store.items.value.none { it.content == "Open mail first" } }
        compose.onAllNodesWithText("Accept and try")[0].performScrollTo().performClick()
        until { memory.skills().pending().size == 1 }
        compose.onAllNodesWithText("No thanks")[0].performScrollTo().performClick()
        until { memory.skills().pending().isEmpty() }
        assertEquals(listOf("tidy-inbox"), memory.skills().all().map { it.name })

        // Clearing everything takes two confirmations.
        compose.onNodeWithText("Clear all").performScrollTo().performClick()
        compose.onNodeWithTag("confirm-clear").performClick()
        assertTrue(store.items.value.isNotEmpty())
        compose.onNodeWithTag("confirm-clear").performClick()
        until { store.items.value.isEmpty() && memory.skills().all().isEmpty() }
    }
}
