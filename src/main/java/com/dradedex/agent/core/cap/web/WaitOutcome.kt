package com.dradedex.agent.core.cap.web

/** How a wait ended: whether the condition was [met], after [waitedMs], on page [url]. */
data class WaitOutcome(val met: Boolean, val waitedMs: Long, val url: String?)
