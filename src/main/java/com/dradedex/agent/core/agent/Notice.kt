package com.dradedex.agent.core.agent

/**
 * 带来源的一条提示文本。
 */
data class Notice(val source: String, val body: String)
