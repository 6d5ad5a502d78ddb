package com.dradedex.agent.core.uistate

/** One accessibility event: its kind, source package and joined text. */
data class ScreenEvent(val kind: String, val packageName: String?, val text: String)
