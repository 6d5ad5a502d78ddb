package com.dradedex.agent.core.cap.web

/** A dialog (alert, confirm, prompt, beforeunload) is open on the page and blocks it. */
class WebDialogOpen(val kind: String? = null) : Exception("a dialog is open on the page")
