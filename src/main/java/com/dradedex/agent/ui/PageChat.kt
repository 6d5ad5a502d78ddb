package com.dradedex.agent.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dradedex.agent.browser.PageAskMode
import com.dradedex.agent.browser.UserBrowser
import kotlinx.coroutines.CoroutineScope

/**
 * Questions about the page the user is on: asked in the bar under the page, about the whole page
 * or a selected passage ([quote]); a question goes to the chat with the page's address.
 */
class PageChat(
    private val context: Context,
    private val browser: UserBrowser,
    private val scope: CoroutineScope,
) {
    var mode: PageAskMode by mutableStateOf(PageAskMode.Bar)
    /** The page asked about. */
    var url: String? by mutableStateOf(null)
        private set
    /** The selected passage the next question is about. */
    var quote: String? by mutableStateOf(null)
        private set
    /** The overlay asking about the page is open. */
    var open: Boolean by mutableStateOf(false)
        private set
    /** The questions sent from this page. */
    var sent: List<String> by mutableStateOf(emptyList())
        private set

    /** The page changed to [url] (null: closed); what was asked about the old one is dropped. */
    fun onPage(url: String?) {
        if (url == this.url) return
        this.url = url
        quote = null
        open = false
        sent = emptyList()
    }

    /** Ask about the whole page. */
    fun askPage() {
        quote = null
        open = true
    }

    /** Ask about [text], a passage of the page. */
    fun askAbout(text: String) {
        quote = text
        open = true
    }

    /** The user touched the page: the overlay gives way. */
    fun touched() {
        open = false
    }

    /** Sends [question] about the page to the chat. */
    fun send(question: String) {
        val text = question.trim()
        val page = url ?: return
        if (text.isEmpty()) return
        val about = quote?.let { "\n\n> $it" }.orEmpty()
        context.startActivity(
            Intent(Intent.ACTION_SEND)
                .setClassName(context, "com.dradedex.agent.ui.MainActivity")
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "$text\n\n$page$about")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        sent = sent + text
        quote = null
        open = false
    }
}
