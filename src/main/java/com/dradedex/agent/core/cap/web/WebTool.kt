package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolContext

/**
 * viewer cap 的工具类别：`capability = "web"`，`available()` 要求 ctx 上有 web 端口。
 */
sealed interface WebTool : AgentTool {
    override val capability get() = "web"
    /**
     * The tool is offered only when ctx has a web port.
     */
    override fun available(ctx: ToolContext) = getWeb(ctx) != null
}
