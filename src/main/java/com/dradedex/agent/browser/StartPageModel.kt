package com.dradedex.agent.browser

import android.text.format.DateUtils

/** A row of the start page's recent list: the item and the title it shows. */
data class RecentRow(val item: RecentItem, val title: String)

/** What the start page shows. */
object StartPageModel {
    const val MAX_ROWS = 8

    /**
     * The recent rows: newest first, one per site (a search is its own row), titled by the page's
     * title or else the site's [name].
     */
    fun recentRows(entries: List<RecentItem>, name: (String) -> String): List<RecentRow> =
        entries.sortedByDescending { it.openedAtMs }
            .distinctBy { if (it.search || it.host == null) "q:" + it.url else "h:" + it.host }
            .take(MAX_ROWS)
            .map { item ->
                RecentRow(item, item.title.ifBlank { item.host?.let(name) ?: item.url })
            }

    /** [thenMs] relative to [now], in the device's language ("5 minutes ago"). */
    fun relativeTime(thenMs: Long, now: Long): String =
        DateUtils.getRelativeTimeSpanString(thenMs, now, DateUtils.MINUTE_IN_MILLIS).toString()
}
