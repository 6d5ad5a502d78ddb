package com.dradedex.agent.core.cap.web

/** One open tab of the session; [active] is the tab the tools act on. */
data class TabInfo(val id: String, val url: String, val title: String, val active: Boolean)
