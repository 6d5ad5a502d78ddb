/*
 * Holds one account's token, base URL and ids, with JSON keys set by SerialName where they differ.
 */
package com.dradedex.agent.core.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WechatAccount(
    val token: String,
    @SerialName("baseurl") val baseUrl: String,
    @SerialName("ilink_bot_id") val botId: String,
    @SerialName("ilink_user_id") val ownerId: String,
)
