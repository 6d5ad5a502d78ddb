package com.dradedex.agent.core.cap.web

import com.dradedex.agent.cap.web.WebStack
import com.dradedex.agent.cap.web.cdp.WebDevtools
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.SubActions
import com.dradedex.agent.core.tool.ToolConfig
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.ToolIndex
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.visual.Shots
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ChromiumDevtools
import java.net.InetSocketAddress

/** The agent's web tools on the run's web stack, against real pages in headless Chromium. */
@RunWith(RobolectricTestRunner::class)
class WebToolsTest {
    companion object {
        private lateinit var chromium: ChromiumDevtools
        private lateinit var pages: HttpServer

        @BeforeClass @JvmStatic fun start() {
            chromium = ChromiumDevtools()
            pages = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            pages.createContext("/shop") { ex ->
                val body = """<html><head><title>Shop</title></head><body><h1>Tea shop</h1>
                    <ul><li class="p">Green tea 12</li><li class="p">Black tea 9</li></ul>
                    <input type="password" value="hunter2">
                    <button onclick="setTimeout(() => { document.getElementById('s').innerText = 'Paid' }, 300)">Pay</button>
                    <p id="s">Open</p></body></html>""".toByteArray()
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            pages.createContext("/feed") { ex ->
                val body = """<html><body><p>Top</p><div style="height:5000px"></div><script>
                    addEventListener('scroll', () => { if (scrollY > 0 && !document.getElementById('more')) document.body.insertAdjacentHTML('beforeend', '<p id="more">More tea</p>') })
                    </script></body></html>""".toByteArray()
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            pages.start()
        }

        @AfterClass @JvmStatic fun stop() {
            chromium.close()
            pages.stop(0)
        }
    }

    private val stack = WebStack(RuntimeEnvironment.getApplication(), WebDevtools(hook = { chromium.open(it) }), 7, 1080, 2000, 420)
    private val url = "http://127.0.0.1:${pages.address.port}/shop"

    private fun ctx(tools: List<com.dradedex.agent.core.tool.AgentTool> = emptyList()) = ToolContext(
        ToolConfig(false, null, false, null, false, false, null, null, null, null, null),
        EvidenceLog(), ToolIndex(tools), null, Shots(),
    ).also { it[WebGroup.PORT] = stack }

    private suspend fun waitFor(ctx: ToolContext, vararg kv: Pair<String, Any>): ToolExecution =
        WebWaitFor.execute(Args(WebWaitFor.def, buildJsonObject {
            for ((k, v) in kv) if (v is String) put(k, v) else put(k, v as Number)
        }), ctx)

    @Test
    fun navigateTapAndWaitForTheResultOverDevtools() = runBlocking {
        try {
            val nav = stack.navigate(url, newTab = false)
            assertEquals("Shop", nav.title)
            assertEquals(listOf(nav.tabId), stack.tabs().map { it.id })
            val ctx = ctx()
            assertTrue(WebWaitFor.available(ctx))
            val pay = stack.snapshot().elements.first { it.name == "Pay" }
            assertEquals("Shop", stack.peek()?.web?.title)
            assertEquals(ActionResult.Ok(), stack.tapRef(pay.ref, null))
            val r = waitFor(ctx, "condition" to "text_present", "value" to "Paid", "seconds" to 5)
            assertEquals(JsonPrimitive(true), r.content["met"])
            assertEquals(JsonPrimitive(url), r.content["url"])
            assertTrue(stack.readPage(200, 0).text.startsWith("Tea shop"))
            assertFalse(WebWaitFor.available(ToolContext(ctx.config, EvidenceLog(), ToolIndex(emptyList()), null, Shots())))
        } finally {
            stack.close()
        }
    }

    @Test
    fun readingAPageLoadsWhatItAddsOnScroll() = runBlocking {
        try {
            stack.navigate("http://127.0.0.1:${pages.address.port}/feed", newTab = false)
            assertTrue(stack.readPage(2_000, 0).text.contains("More tea"))
        } finally {
            stack.close()
        }
    }

    @Test
    fun aPageScriptReadsThePageAndCallsToolsWithinItsBudget() = runBlocking {
        try {
            stack.navigate(url, newTab = true)
            val inner = mutableListOf<String>()
            val sub = object : SubActions {
                override suspend fun run(call: Part.ToolCall): ToolExecution {
                    inner += "${call.name} ${call.argsJson}"
                    return ToolExecution(buildJsonObject { put("ok", true) })
                }
            }
            val calls = ScriptCalls("c1", sub, ToolIndex(listOf(WebWaitFor)))
            val run = stack.runScript(
                """
                const items = await hana.queryAll('li.p');
                hana.log('found', items.total);
                const secret = await hana.query('input');
                await hana.wait({ text: 'Open', timeoutMs: 2000 });
                return { names: items.items.map(i => i.text), value: secret.value, window: typeof window };
                """.trimIndent(),
                10_000, calls,
            )
            val content = calls.content(run)
            assertEquals("""{"names":["Green tea 12","Black tea 9"],"value":"***","window":"undefined"}""",
                (content["result"] as JsonPrimitive).content)
            assertEquals(listOf(JsonPrimitive("found 2")), (content["log"] as JsonArray).toList())
            assertEquals(listOf("""web_wait_for {"condition":"text_present","value":"Open","seconds":2.0}"""), inner)
            assertEquals(JsonPrimitive(3), content["reads"])

            // A throw in the model's code fails the run with its own line.
            val failed = stack.runScript("const a = 1;\nthrow new Error('no cart');", 5_000, ScriptCalls("c2", sub, ToolIndex(emptyList())))
            assertEquals(ScriptRun.Failed("script_error", "Error: no cart", 2), failed)
            // A tool the run does not offer is refused inside the script, not by the page.
            val refused = stack.runScript("try { await hana.tap('e0') } catch (e) { return e.message }", 5_000,
                ScriptCalls("c3", sub, ToolIndex(emptyList())))
            assertEquals(ScriptRun.Done("\"unavailable: hana.tap is not available here\""), refused)
        } finally {
            stack.close()
        }
    }

    private suspend fun call(tool: WebTool, args: String): ToolExecution =
        tool.execute(Args(tool.def, Json.parseToJsonElement(args) as JsonObject), ctx())

    @Test
    fun tabsSwitchAndCloseAndAPageThatDoesNotLoadFails() = runBlocking {
        try {
            val first = call(WebNavigate, """{"url":"$url"}""").content["tabId"]
            call(WebNavigate, """{"url":"$url?2","newTab":true}""")
            fun active(r: ToolExecution) = (r.content["tabs"] as JsonArray).map { (it as JsonObject)["active"].toString() }
            assertEquals(listOf("false", "true"), active(call(WebTabs, "{}")))
            assertEquals(listOf("true", "false"), active(call(WebTabs, """{"action":"switch","tabId":$first}""")))
            assertEquals(1, active(call(WebTabs, """{"action":"close","tabId":$first}""")).size)
            assertEquals(JsonPrimitive("no_tab"), call(WebTabs, """{"action":"close","tabId":$first}""").content["error"])
            assertEquals("url", (runCatching { call(WebNavigate, """{"url":"green tea"}""") }.exceptionOrNull() as ArgError).field)
            assertEquals(JsonPrimitive("navigation_failed"), call(WebNavigate, """{"url":"http://127.0.0.1:1/"}""").content["error"])
        } finally {
            stack.close()
        }
    }

    @Test
    fun waitForRejectsBadArgumentsBeforeTouchingThePage() = runBlocking {
        val ctx = ctx()
        val bad = listOf(
            arrayOf<Pair<String, Any>>("condition" to "soon"),
            arrayOf<Pair<String, Any>>("condition" to "text_present"),
            arrayOf<Pair<String, Any>>("condition" to "network_idle", "seconds" to 20),
        ).map { runCatching { waitFor(ctx, *it) }.exceptionOrNull() }
        assertEquals(listOf("condition", "value", "seconds"), bad.map { (it as ArgError).field })
        // Nothing was opened for them.
        assertFalse(stack.hasVisibleTab)
    }
}
