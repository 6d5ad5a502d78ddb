package com.dradedex.agent.core.cap.web

/** A file the page downloaded: its [name], the resolved [path] and its size in [bytes]. */
data class DownloadInfo(val name: String, val path: String, val bytes: Long, val url: String?)
