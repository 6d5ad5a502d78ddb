/*
 * Serializable record of an incoming WeChat text kept in the store, keyed by its message ID.
 */
package com.dradedex.agent.wechat

import com.dradedex.agent.core.run.ChannelPeer
import kotlinx.serialization.Serializable

@Serializable
data class PendingWechatMessage(
    val messageId: String,
    val peer: ChannelPeer,
    val text: String,
)
