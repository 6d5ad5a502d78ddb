package com.dradedex.agent.core.uistate

/** A page's open JavaScript dialog: its [kind] (alert, confirm, prompt, beforeunload), text and prompt default. */
data class PageDialog(val kind: String, val message: String, val defaultText: String? = null)
