package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Entry
import com.dradedex.agent.core.tool.LinkPolicy
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.action
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * phone_open_link — opens a link in an app, or an Android settings page. The link policy
 * ([LinkPolicy.check]) is applied first; an app's own deep link (any scheme but http and https)
 * opens only when deep links are enabled for the run.
 */
object OpenLink : PhoneTool {
    override val verb = Verb.OpenLink
    override val label = "打开链接"
    override val risk = Risk.Write
    override val entry = Entry.Opens
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef(
        name = "phone_open_link",
        description = Prompts.tool("phone_open_link"),
        properties = mapOf(
            "uri" to str("The link, e.g. https://example.com/item/1 (with package) or an app's own scheme link."),
            "action" to str("An Android settings action instead of a link, e.g. android.settings.WIFI_SETTINGS."),
            "package" to str("The app that should open the link, e.g. com.example.app."),
        ),
    )

    private val SCHEME = Regex("^([A-Za-z][A-Za-z0-9+.-]*):")

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val uri = a.str("uri", max = 4000)?.trim()
        val action = a.str("action", max = 200)?.trim()
        val pkg = a.str("package", max = 200)?.trim()
        LinkPolicy.check(action, uri, pkg)?.let { return fail("link_refused", it) }
        if (action == null && uri != null && !ctx.phone.deepLinks) {
            val scheme = SCHEME.find(uri)?.groupValues?.get(1)?.lowercase()
            if (scheme != "http" && scheme != "https") return fail("deep_links_off")
        }
        ctx.refusedPay = null
        val r = ctx.action(ctx.phone.screen.openLink(pkg, uri, action))
        if (r.content["ok"] != JsonPrimitive(true)) return r
        ctx.appOpened = true
        // The dispatcher lets a recorded route open this link again.
        ctx.allowedLinks += (action ?: uri ?: "") to (pkg ?: "")
        return if (pkg != null) unreadable(ctx, pkg, r) else r
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        o.argStr("uri") ?: o.argStr("action")
}
