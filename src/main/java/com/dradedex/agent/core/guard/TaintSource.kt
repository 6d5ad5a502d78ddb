/*
 * Enumerates taint sources, each pairing a wire token with the Chinese label that
 * TaintBlockResult.toUserPrompt joins into the user-facing prompt.
 */
package com.dradedex.agent.core.guard

/**
 * "读到隐私数据后再外发就必须打断"的来源清单。
 *
 * - 来源标签为中文，用于展示给用户。
 * - `wire` 字段为英文 token。
 */
enum class TaintSource(
    val wire: String,
    val labelZh: String
) {
    CLIPBOARD("clipboard", "剪贴板"),
    CONTACTS("contacts", "通讯录"),
    SMS("sms", "短信"),
    NOTIFICATION("notification", "系统通知"),
    SENSITIVE_APP("sensitive_app", "敏感应用")
}
