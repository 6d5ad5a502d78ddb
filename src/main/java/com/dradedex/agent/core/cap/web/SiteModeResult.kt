package com.dradedex.agent.core.cap.web

/** A site-mode switch, [before] and [after] ("mobile" or "desktop"). */
data class SiteModeResult(val before: String, val after: String)
