package com.dradedex.agent.wechat

import kotlinx.serialization.Serializable

/**
 * The WeChat channel's stored state: whether it is on, the updates cursor, each peer's context
 * token and thread id, and received messages not yet taken on.
 */
@Serializable
data class WechatState(
    val enabled: Boolean = false,
    val cursor: String? = null,
    val contextTokens: Map<String, String> = emptyMap(),
    val threads: Map<String, String> = emptyMap(),
    val pending: List<PendingWechatMessage> = emptyList(),
)
