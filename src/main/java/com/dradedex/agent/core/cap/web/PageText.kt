package com.dradedex.agent.core.cap.web

/**
 * A window of a page's text: [text] from [offset], out of [total] characters of page [url];
 * [truncated] when more follows.
 */
data class PageText(
    val text: String,
    val url: String,
    val title: String,
    val offset: Int,
    val total: Int,
) {
    val truncated: Boolean get() = offset + text.length < total
}
