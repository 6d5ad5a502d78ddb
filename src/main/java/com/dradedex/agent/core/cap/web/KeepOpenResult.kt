package com.dradedex.agent.core.cap.web

/** Whether the page [tabId] is now [kept] open past the run. */
data class KeepOpenResult(val tabId: String, val kept: Boolean)
