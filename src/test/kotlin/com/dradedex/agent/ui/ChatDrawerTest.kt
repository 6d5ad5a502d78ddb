package com.dradedex.agent.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.assertTextContains
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.chat.CurrentChat
import com.dradedex.agent.core.agent.Turn
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import com.dradedex.agent.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The drawer's new chat, pin, rename and delete with its impact dialog, over app.chat. */
@RunWith(RobolectricTestRunner::class)
class ChatDrawerTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule val rules = host.second

    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    private fun until(what: () -> Boolean) =
        waitUntil(timeoutMs = 10_000, step = { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }, done = what)

    @Test
    fun theDrawerStartsPinsRenamesAndDeletesConversations() {
        val store = app.conversations
        val id = store.newConversation()
        store.append(id, Turn("book a table", "Booked.", "done", runId = "r1"))
        store.rename(id, "Dinner")
        app.chat.openConversation(id)
        compose.setContent {
            HanaTheme {
                ChatWithDrawer(
                    app.chat, Prerequisites.Check(emptyList(), emptySet()), true, { store.list() }, store.changes,
                    { store.title(it) }, onPlans = {}, onMemory = {}, onBrowser = {},
                    onSettings = {}, reopen = true,
                ) {}
            }
        }
        compose.onNodeWithText("Dinner").performTouchInput { longClick() }
        compose.onNodeWithTag("menu-pin").performClick()
        until { store.pinnedAt(id) != null }

        compose.onNodeWithText("Dinner").performTouchInput { longClick() }
        compose.onNodeWithTag("menu-rename").performClick()
        compose.onNodeWithTag("styled-field").performTextReplacement("Dinner for two")
        compose.onNodeWithTag("confirm-rename-conversation").performClick()
        until { store.title(id) == "Dinner for two" }

        compose.onNodeWithText("Dinner for two").performTouchInput { longClick() }
        compose.onNodeWithTag("menu-delete").performClick()
        compose.onNodeWithTag("delete-conversation-body").assertTextContains("Dinner for two", substring = true)
        compose.onNodeWithTag("confirm-delete-conversation").performClick()
        until { store.list().none { it.id == id } }
        assertTrue(id in app.chat.deleted.value)

        // The deleted chat was open, so a fresh one shows; New leaves another open chat for a fresh one.
        assertEquals(CurrentChat.Fresh, store.current.value)
        val other = store.newConversation()
        store.append(other, Turn("water the plants", "Done.", "done", runId = "r2"))
        app.chat.openConversation(other)
        compose.onNodeWithText(app.getString(R.string.chat_new)).performSemanticsAction(SemanticsActions.OnClick)
        until { store.current.value == CurrentChat.Fresh }
    }
}
