package com.dradedex.agent.cap.web

/** One page tab, named by its devtools target [id]. */
data class WebTab(val id: String, val url: String, val title: String = "")
