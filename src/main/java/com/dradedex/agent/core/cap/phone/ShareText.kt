/*
 * Hands a piece of text to another app's share page as a phone tool. execute resolves the target
 * package, reads the text and clears ctx.refusedPay. It then runs the share through ctx.action.
 * Only a result whose content has ok=true sets ctx.appOpened, may gain a hint and goes through
 * unreadable. observations looks at the same ok flag, so a failed share leaves no fact. A
 * successful one records a single fact naming the package and, when known, its label from the
 * evidence log.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.action
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 把一段文本（[Args] `text`）经分享页交给 [Args] `package`（经 [resolveAppPackage] 解析）。[Risk.Write]。
 * 只打开分享页，不代为发出；成功时落地为观察事实。
 */
object ShareText : PhoneTool {
    override val verb = Verb.ShareText
    override val label = "分享文字到 App"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef(
        "phone_share_text", Prompts.tool("phone_share_text"),
        mapOf(
            "package" to str("Exact package name of the app to share the text to, e.g. com.example.app."),
            "text" to buildJsonObject {
                // The 1–10000 length bounds here match the max = 10000 that execute passes when
                // reading text, so schema and runtime agree on the limit.
                put("type", "string")
                put("description", "The text to share, 1-10000 characters.")
                put("minLength", 1)
                put("maxLength", 10000)
            },
            "reason" to str("Optional: why you share it, e.g. the message the user asked to send to a contact."),
        ), listOf("package", "text"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // package and text are both in the required list of def, which is what the !! on each read
        // relies on.
        val pkg = resolveAppPackage(a.str("package")!!, ctx)
        val text = a.str("text", max = 10000)!!
        ctx.refusedPay = null
        var r = ctx.action(ctx.phone.screen.shareText(pkg, text))
        // Anything but a literal true under ok, including a missing key, returns the raw result
        // unchanged, skipping appOpened, the hint and unreadable.
        if (r.content["ok"] != JsonPrimitive(true)) return r
        ctx.appOpened = true
        // 没有弹出系统选择器时才补充提示
        if (r.content["chooser"] == null) r = r.withHint(Feedback.get("share.opened"))
        return unreadable(ctx, pkg, r)
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext) = argStr(o, "package")
    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // Uses the same ok check as execute, so only a successful share produces an observation.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        // listOfNotNull yields an empty list when the package argument is absent. Example: package
        // "com.example.app" with appLabels mapping it to "Example" appends the label suffix, and
        // an unmapped package gets none.
        return listOfNotNull(argStr(o, "package")?.let {
            val label = log.appLabels[it]
            Observation(
                ObsKind.Fact,
                "$name 打开了 $it 的分享页(还没发出)${label?.let { l -> "(App 名字「$l」)" } ?: ""}", "phone",
            )
        })
    }
}
