package com.dradedex.agent.core.cap.web

/** A network response the page received, kept by [id]; [body] when it was captured. */
data class CapturedResponse(
    val id: String,
    val url: String,
    val method: String,
    val status: Int,
    val mimeType: String?,
    val body: String? = null,
)
