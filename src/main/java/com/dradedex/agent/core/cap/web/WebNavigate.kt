package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Entry
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.failCode
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put
import java.io.IOException

/**
 * `web_navigate` — opens [url] in the active tab, or in a new tab with `newTab`. A bare host gets
 * `https://` ([WebUrlPolicy.addressOf]); the result names the tab and where it landed.
 */
object WebNavigate : WebTool {
    override val verb = Verb.Navigate
    override val label = "打开网页"
    override val risk = Risk.Write
    override val entry = Entry.Opens
    override val showsScreenAfter = true
    override val logged = true

    override val def = ToolDef(
        name = "web_navigate",
        description = Prompts.tool("web_navigate"),
        parameters = mapOf(
            "url" to str("The address to open, e.g. https://example.com/page."),
            "newTab" to bool("Open it in a new tab instead of the active one (default false)."),
        ),
        required = listOf("url"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val url = WebUrlPolicy.addressOf(a.str("url", max = 4000)!!)
            ?: throw ArgError("url", "must be a web address, not search words")
        val nav = try {
            ctx.web!!.navigate(url, a.bool("newTab", false))
        } catch (_: DevtoolsUnavailable) {
            return failCode("devtools_unavailable")
        } catch (_: WebTabCrashed) {
            return failCode("tab_crashed")
        } catch (_: WebTabHandedOver) {
            return failCode("handed_over")
        } catch (e: IOException) {
            // The page did not load (an unknown host, a refused connection).
            return fail("navigation_failed", e.message)
        }
        return ok {
            put("tabId", nav.tabId)
            put("url", Redactor.network(nav.url).url)
            put("title", nav.title)
            put("newTab", nav.newTab)
        }
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = o.argStr("url")
}
