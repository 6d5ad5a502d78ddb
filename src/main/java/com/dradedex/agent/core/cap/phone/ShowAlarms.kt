/*
 * Opens the system alarm list as a phone tool that takes no arguments. execute clears
 * ctx.refusedPay and asks the screen for SystemAction.ShowAlarms. It sets ctx.appOpened only when
 * the action reports ActionResult.Ok. The outcome is wrapped by systemResult with a non-silent
 * "alarms.opened" hint. The log target comes from the handledBy value in the result content.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.SystemAction
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 打开系统闹钟列表。[Risk.Write]。 */
object ShowAlarms : PhoneTool {
    override val verb = Verb.ShowAlarms
    override val label = "查看闹钟"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val logged = true
    /**
     * Empty properties and an empty required list mean the model calls this tool with no arguments
     * at all.
     */
    override val def = ToolDef("phone_show_alarms", Prompts.tool("phone_show_alarms"), emptyMap(), emptyList())

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        ctx.refusedPay = null
        val r = ctx.phone.screen.systemAction(SystemAction.ShowAlarms)
        // Non-Ok results leave appOpened untouched but still go through systemResult below.
        if (r.result is ActionResult.Ok) ctx.appOpened = true
        return systemResult(ctx, r) { hint(Feedback.get("alarms.opened"), r, silent = false) }
    }

    /** 日志目标取结果里的 handledBy。 */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext) =
        (r.content["handledBy"] as? JsonPrimitive)?.contentOrNull
}
