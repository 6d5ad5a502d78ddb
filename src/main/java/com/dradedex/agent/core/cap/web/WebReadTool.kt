package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.observation.Untrusted
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.failCode
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.put

/**
 * `web_read` — the text of the active page (or of the page at `url`, where the port can read
 * one in the background), [MAX_CHARS] at most from `offset`; page on with the next offset. The
 * text is the page's own, so it comes back wrapped as untrusted and as a [webRead] observation.
 */
object WebReadTool : WebTool {
    override val verb = Verb.ReadPage
    override val label = "读网页"
    override val risk = Risk.Read

    const val MAX_CHARS = 20000

    override val def = ToolDef(
        name = "web_read",
        description = Prompts.tool("web_read", "max_chars" to MAX_CHARS),
        parameters = mapOf(
            "url" to str("Another open page to read instead of the active one."),
            "offset" to int_("Where to start in the page's text (default 0); the next offset of a cut read.", 0, Int.MAX_VALUE),
            "maxChars" to int_("How much text to return, 1-$MAX_CHARS (default 8000).", 1, MAX_CHARS),
        ),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val req = PageRead(
            url = a.str("url", max = 4000),
            maxChars = a.int_("maxChars", 1, MAX_CHARS) ?: 8000,
            offset = a.int_("offset", 0, Int.MAX_VALUE) ?: 0,
        )
        val page = try {
            ctx.web!!.read(req)
        } catch (_: DevtoolsUnavailable) {
            return failCode("devtools_unavailable")
        } catch (_: WebTabCrashed) {
            return failCode("tab_crashed")
        } catch (_: WebTabHandedOver) {
            return failCode("handed_over")
        } catch (e: UnsupportedOperationException) {
            return fail("unsupported", e.message)
        }
        val url = Redactor.network(page.url).url
        return ok {
            put("url", url)
            put("title", page.title)
            put("offset", page.offset)
            put("total", page.total)
            put("truncated", page.truncated)
            if (page.truncated) put("nextOffset", page.offset + page.text.length)
            put("text", Untrusted.wrap(page.text))
        }.observing(webRead(page.text, url))
    }
}
