package com.dradedex.agent.cap.web

import android.content.Context
import android.graphics.Bitmap
import com.dradedex.agent.core.cap.web.KeptPageClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Holds the one page kept open after a run, within the shared [budget]. Closing it tells
 * [onClosed] why, so the run's turn can note it.
 */
class PageKeeper(private val context: Context, private val budget: TabBudget) {
    private val current = MutableStateFlow<KeptPage?>(null)
    private val frame = MutableStateFlow<Bitmap?>(null)

    /** The kept page, or null when none is open. */
    val page: StateFlow<KeptPage?> = current.asStateFlow()

    /** Told of every close with the page and the reason. */
    var onClosed: ((KeptPage, KeptPageClose) -> Unit)? = null

    /**
     * Keeps [tab] open for [conversationId]. A page kept before gives way to it. False when the
     * tab budget has no slot left for it.
     */
    fun keep(tab: WebTab, conversationId: String, runId: String?): Boolean {
        val before = current.value
        if (before?.page?.id == tab.id) {
            current.value = KeptPage(tab, conversationId, runId)
            return true
        }
        if (before != null) close(KeptPageClose.Replaced)
        if (!budget.take(tab.id)) return false
        frame.value = null
        current.value = KeptPage(tab, conversationId, runId)
        return true
    }

    /** Closes the kept page, if any, for [reason]. */
    fun close(reason: KeptPageClose) {
        val page = synchronized(this) {
            current.value?.also { current.value = null }
        } ?: return
        budget.release(page.page.id)
        frame.value = null
        onClosed?.invoke(page, reason)
    }

    /** Shows [bitmap] as the kept page's latest frame when [tabId] is still the kept one. */
    fun frameOf(tabId: String, bitmap: Bitmap?) {
        if (current.value?.page?.id == tabId) frame.value = bitmap
    }

    /** The kept page's frames; null while no page is kept or no frame came yet. */
    fun frames(): Flow<Bitmap?> = combine(current, frame) { page, bitmap -> if (page == null) null else bitmap }
}
