package com.dradedex.agent.core.cap.web

/** Where a navigation landed: the [tabId] and its [url] and [title]; [newTab] when it opened one. */
data class NavResult(val tabId: String, val url: String, val title: String, val newTab: Boolean)
