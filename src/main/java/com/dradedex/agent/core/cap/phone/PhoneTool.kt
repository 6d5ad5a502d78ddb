package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.failCode

/** A tool of the phone capability: offered while the run has the phone open. */
interface PhoneTool : AgentTool {
    override val capability: String? get() = PhoneGroup.ID

    override fun available(ctx: ToolContext): Boolean = ctx[PhoneGroup.KEY] != null

    /** A failed result with the stable [code] and its message. */
    fun fail(code: String): ToolExecution = failCode(code)
}
