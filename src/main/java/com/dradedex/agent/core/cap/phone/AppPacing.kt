package com.dradedex.agent.core.cap.phone

/** The pause kept between two writes in an app, in milliseconds; [off] keeps none. */
data class AppPacing(val minGapMs: Long) {
    companion object {
        val off = AppPacing(0L)
    }
}
