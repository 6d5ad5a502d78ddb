package com.dradedex.agent.core.cap.web

/**
 * A request to read a page: [url] names a page other than the active one (null: the active
 * page), [maxChars] from [offset]; [lazy] settles a below-fold page by scrolling first.
 */
data class PageRead(val url: String? = null, val maxChars: Int, val offset: Int = 0, val lazy: Boolean = true)
