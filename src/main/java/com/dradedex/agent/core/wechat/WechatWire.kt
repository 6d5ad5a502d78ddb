package com.dradedex.agent.core.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The client's version, sent with every account call. */
@Serializable
data class WechatBaseInfo(
    @SerialName("channel_version") val channelVersion: String,
)

/** A login start: the QR code key to poll with and the content the QR image encodes. */
@Serializable
data class WechatQrStart(
    val qrcode: String = "",
    @SerialName("qrcode_content") val qrContent: String = "",
    val ret: Int = 0,
    val errmsg: String? = null,
)

/**
 * A login poll: [status] is wait, scanned, confirmed or expired; a confirmed login carries the
 * account's token, base URL, bot id and the owner's user id.
 */
@Serializable
data class WechatQrStatus(
    val status: String = "",
    val token: String? = null,
    @SerialName("baseurl") val baseUrl: String? = null,
    @SerialName("ilink_bot_id") val botId: String? = null,
    @SerialName("ilink_user_id") val ownerId: String? = null,
    val ret: Int = 0,
    val errmsg: String? = null,
) {
    /** The bound account once the login is confirmed and complete; null before. */
    fun account(): WechatAccount? {
        if (status != "confirmed") return null
        val t = token?.takeIf { it.isNotBlank() } ?: return null
        val b = baseUrl?.takeIf { it.isNotBlank() } ?: return null
        val bot = botId?.takeIf { it.isNotBlank() } ?: return null
        val owner = ownerId?.takeIf { it.isNotBlank() } ?: return null
        return WechatAccount(t, b, bot, owner)
    }
}

@Serializable
data class WechatText(val text: String)

/** One item of a message; type 1 is text. */
@Serializable
data class WechatItem(
    val type: Int,
    @SerialName("text_item") val textItem: WechatText? = null,
)

/** A message, sent or received. [messageId] is set by the server on received messages. */
@Serializable
data class WechatMessage(
    @SerialName("from_user_id") val fromUserId: String = "",
    @SerialName("to_user_id") val toUserId: String = "",
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("message_type") val messageType: Int = 0,
    @SerialName("message_state") val messageState: Int = 0,
    @SerialName("context_token") val contextToken: String? = null,
    @SerialName("item_list") val itemList: List<WechatItem> = emptyList(),
    @SerialName("message_id") val messageId: String? = null,
) {
    /** The message's text items joined by new lines; null when it has none. */
    fun userText(): String? =
        itemList.mapNotNull { item -> item.textItem?.text?.takeIf { item.type == 1 } }
            .joinToString("\n").takeIf { it.isNotBlank() }
}

/** A getupdates long-poll: resume from [cursor]. */
@Serializable
data class UpdatesRequest(
    val cursor: String,
    @SerialName("base_info") val baseInfo: WechatBaseInfo,
)

/** What arrived since the request's cursor, and the cursor to poll from next. */
@Serializable
data class WechatUpdates(
    val msgs: List<WechatMessage> = emptyList(),
    val cursor: String = "",
    val ret: Int = 0,
    val errmsg: String? = null,
)

@Serializable
data class SendRequest(
    val msg: WechatMessage,
    @SerialName("base_info") val baseInfo: WechatBaseInfo,
)
