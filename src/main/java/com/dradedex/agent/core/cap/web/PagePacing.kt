package com.dradedex.agent.core.cap.web

/** The pause kept between two writes on a page, in milliseconds; [off] keeps none. */
data class PagePacing(val minGapMs: Long) {
    companion object {
        val off = PagePacing(0L)
    }
}
