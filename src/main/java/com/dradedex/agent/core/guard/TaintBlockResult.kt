package com.dradedex.agent.core.guard

import java.util.UUID

/**
 * IFC 检查阻断结果。
 *
 * 描述"本次 Session 已读过特定隐私源，再发出外发动作时必须额外二次确认"。
 *
 * 本数据类自身不绑定 Android 类型，纯数据。
 */
data class TaintBlockResult(
    val sessionId: String,
    /** 本次外发动作的抽象动作。 */
    val actionKind: OutboundActionKind,
    /** 工具名。 */
    val toolName: String,
    /** 外发目标摘要（接收方 / URL 主机等），可能为 null。 */
    val target: String?,
    /** 本 Session 已读过的 taint 源集合。 */
    val taintSources: Set<TaintSource>,
    /** 触发阻断的具体证据。 */
    val evidence: List<TaintRecord>,
    /** 阻断摘要文本。 */
    val reason: String,
    /** 二次确认 token，默认随机生成。 */
    val approvalToken: String = UUID.randomUUID().toString(),
    /** 是否要求显示明确授权确认对话框，默认 true。 */
    val requiresExplicitConfirmation: Boolean = true
) {
    /** 拼出展示给用户的二次确认文案。 */
    fun toUserPrompt(): String {
        // Labels follow the set's iteration order, and an empty set leaves empty parentheses in
        // the prompt.
        val sourcesLabel = taintSources.joinToString(separator = "、") { it.labelZh }
        // A null or blank target becomes an empty string, so the prompt drops the target clause.
        val targetPart = target?.takeIf { it.isNotBlank() }?.let { "（目标: $it）" }.orEmpty()
        return "当前会话已读取隐私数据（$sourcesLabel），即将执行外发操作「${actionKind.labelZh}」$targetPart，需用户明确授权确认后才能继续。"
    }
}
