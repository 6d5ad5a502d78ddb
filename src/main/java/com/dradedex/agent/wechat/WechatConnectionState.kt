/*
 * The set of WeChat connection states. Only Failed carries data, which is a message.
 */
package com.dradedex.agent.wechat

sealed interface WechatConnectionState {
    data object Off : WechatConnectionState

    data object NeedsBinding : WechatConnectionState

    data object Connecting : WechatConnectionState

    data object Connected : WechatConnectionState

    data class Failed(val message: String) : WechatConnectionState
}
