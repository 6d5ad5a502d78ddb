package com.dradedex.agent.core.cap.web

/** 标签页已崩溃。 */
class WebTabCrashed(val tabId: String) : Exception("tab $tabId crashed")
