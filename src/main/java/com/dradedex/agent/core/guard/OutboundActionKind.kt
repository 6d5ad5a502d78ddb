/*
 * Names each outbound action kind; its wire string starts the one-shot authorization key in
 * SessionTaint.
 */
package com.dradedex.agent.core.guard

/** 私密披露/对外动作种类，决定授权作用域 */
enum class OutboundActionKind(val wire: String, val labelZh: String) {
    SEND_MESSAGE("send_message", "发送消息/内容"),
    SHARE("share", "跨应用分享"),
    OPEN_NON_WHITELIST_URL("open_non_whitelist_url", "打开非白名单 URL"),
    OPEN_WORLD_MCP("open_world_mcp", "开放世界 MCP 工具"),
}
