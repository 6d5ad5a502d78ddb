package com.dradedex.agent.core.cap.sandbox

/** 搜索资源上限。 */
data class SearchLimits(val maxFiles: Int = 5000, val maxBytes: Long = 64L shl 20, val timeMs: Long = 10_000)
