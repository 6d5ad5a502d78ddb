package com.dradedex.agent.browser

/** A line under the address bar: open [url] (on [host]) or, when [search], search for [text]. */
data class Suggestion(val text: String, val url: String, val host: String?, val search: Boolean)

/** How questions about the page are asked: in the bar under the page, or not at all. */
enum class PageAskMode { Off, Bar }
