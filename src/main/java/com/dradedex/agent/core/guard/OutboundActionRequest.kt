package com.dradedex.agent.core.guard

import com.dradedex.agent.core.risk.IrrevAction
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonObject

/** 一次待判定的私密披露/对外动作请求 */
data class OutboundActionRequest(
    val sessionId: String,
    val toolName: String,
    /** 关联动词（若有） */
    val verb: Verb? = null,
    /** 原始参数 */
    val args: JsonObject = JsonObject(emptyMap()),
    /** 当前前台包名（若已知） */
    val currentPackage: String? = null,
    /** 不可逆分类结果（若有） */
    val irrevAction: IrrevAction? = null,
    /** 是否为开放世界 MCP 工具 */
    val isOpenWorldMcp: Boolean = false,
    /** 显式作用域覆写（收件方/包名/主机） */
    val targetOverride: String? = null,
    /** 可选：一次性授权令牌 */
    val approvalToken: String? = null,
)
