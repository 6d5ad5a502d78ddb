package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.failCode
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * `web_tabs` — the run's open tabs: `list` them, `switch` the tools to `tabId`, or `close` it.
 * Every answer lists the tabs as they are afterwards.
 */
object WebTabs : WebTool {
    override val verb = Verb.Tabs
    override val label = "切换标签页"
    override val risk = Risk.Write

    override val def = ToolDef(
        name = "web_tabs",
        description = Prompts.tool("web_tabs"),
        parameters = mapOf(
            "action" to str("list (default), switch or close.", enum = listOf("list", "switch", "close")),
            "tabId" to str("The tab to switch to or close, as listed."),
        ),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val action = a.str("action") ?: "list"
        if (action !in setOf("list", "switch", "close")) throw ArgError("action", "must be one of list|switch|close")
        val tabId = a.str("tabId", max = 200)
        if (action != "list" && tabId == null) throw ArgError("tabId", "required for $action")
        val web = ctx.web!!
        val tabs = try {
            when (action) {
                "switch" -> web.switchTab(tabId!!)
                "close" -> if (!web.closeTab(tabId!!)) return fail("no_tab", "There is no open tab $tabId.")
            }
            web.tabs()
        } catch (_: DevtoolsUnavailable) {
            return failCode("devtools_unavailable")
        } catch (_: WebTabCrashed) {
            return failCode("tab_crashed")
        } catch (_: WebTabHandedOver) {
            return failCode("handed_over")
        } catch (_: IllegalArgumentException) {
            return fail("no_tab", "There is no open tab $tabId.")
        }
        return ok {
            putJsonArray("tabs") {
                for (t in tabs) addJsonObject {
                    put("tabId", t.id)
                    put("url", Redactor.network(t.url).url)
                    put("title", t.title)
                    put("active", t.active)
                }
            }
        }
    }
}
