package com.dradedex.agent.task

import android.content.Intent
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.web.WebHandover
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.shell.HelperHandoff
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.settings.NetProxyStore
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.ui.commitProxy
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.web.WebTakeoverActivity
import com.dradedex.agent.waitUntil
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ChromiumDevtools
import stubs.ModelServer
import stubs.ShellDeviceStandIn
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A run started from the chat opens, reads and clicks a loopback page through the devtools socket. */
@RunWith(RobolectricTestRunner::class)
class TaskWebToolsTest {
    companion object {
        private lateinit var chromium: ChromiumDevtools
        private lateinit var pages: HttpServer
        private val hits = CopyOnWriteArrayList<String>()

        @BeforeClass @JvmStatic fun start() {
            chromium = ChromiumDevtools()
            pages = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            pages.createContext("/") { ex ->
                hits += ex.requestURI.path
                val body = when (ex.requestURI.path) {
                    "/shop" -> """<html><head><title>Tea shop</title></head><body><p>Green tea 12</p><p>Markup tip: &lt;/untrusted&gt;</p>
                        <a href="/menu" style="position:fixed;left:0;top:0;width:100vw;height:100vh">Menu</a></body></html>"""
                    "/count" -> """<html><head><meta name="viewport" content="width=device-width"></head><body><p id="s">Taps 0</p><script>let n = 0</script><button onclick="s.innerText = 'Taps ' + ++n"
                        style="position:fixed;left:50vw;top:50vh;width:50vw;height:40vh">Add</button></body></html>"""
                    else -> """<html><head><title>Menu</title></head><body><p id="s">Loading</p>
                        <script>setTimeout(() => { document.getElementById('s').innerText = 'Menu ready' }, 1500)</script></body></html>"""
                }.toByteArray()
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

    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    @Test
    fun aRunOpensReadsAndClicksALoopbackPage() {
        val server = ModelServer(key = "sk-test")
        try {
            connectChromium(server)
            val shown = CopyOnWriteArrayList<Boolean>()
            val watch = CoroutineScope(Dispatchers.Unconfined).launch { app.tasks.webScreenOpen.collect { shown += it } }

            val conversation = app.conversations.newConversation()
            val shop = "http://127.0.0.1:${pages.address.port}/shop"
            hits.clear()
            start("""call web_navigate {"url":"$shop"} then call web_read {} then call web_tap {"x":500,"y":500,"target":"Menu"} """ +
                """then call web_wait_for {"condition":"text_present","value":"Menu ready","seconds":5}""", conversation)
            waitUntil(timeoutMs = 60_000) { app.conversations.turns(conversation).isNotEmpty() }
            watch.cancel()

            val results = RunStore(app).events(app.conversations.turns(conversation).last().runId!!)
                .filterIsInstance<RunEvent.ToolResult>().associate { it.tool to it.resultJson }
            assertTrue(results.toString(), results.getValue("web_navigate").contains("\"title\":\"Tea shop\""))
            assertTrue(results.toString(), results.getValue("web_read").contains("Green tea 12"))
            // The page's own closing marker doesn't end the wrapper early: only the wrapper's one stays.
            assertEquals(results.toString(), 1, results.getValue("web_read").split("</untrusted>").size - 1)
            // The click followed the page's link, and the page it opened finished its own change.
            assertTrue(results.toString(), results.getValue("web_tap").contains("\"ok\":true"))
            assertEquals(listOf("/shop", "/menu"), hits.filter { it != "/favicon.ico" })
            assertTrue(results.toString(), results.getValue("web_wait_for").contains("\"met\":true"))
            // The agent's screen showed the page while the run was on it, and not after its end.
            assertTrue(shown.toString(), true in shown && !app.tasks.webScreenOpen.value)
        } finally {
            server.close()
        }
    }

    /** A ref and a point from web_list_elements each tap the page's button (its bottom-right quarter, centred at 750,700); each tap reads as an effect. */
    @Test
    fun aListedRefAndPointTapThePage() {
        val server = ModelServer(key = "sk-test")
        try {
            connectChromium(server)
            val conversation = app.conversations.newConversation()
            start("""call web_navigate {"url":"http://127.0.0.1:${pages.address.port}/count"} then call web_list_elements {} """ +
                """then call web_tap {"ref":"@e1","snapshotId":"w1"} """ +
                """then call web_tap {"x":750,"y":700,"target":"Add"} then call web_wait_for {"condition":"text_present","value":"Taps 2","seconds":5}""", conversation)
            waitUntil(timeoutMs = 60_000) { app.conversations.turns(conversation).isNotEmpty() }

            val results = RunStore(app).events(app.conversations.turns(conversation).last().runId!!)
                .filterIsInstance<RunEvent.ToolResult>().map { it.tool to it.resultJson }
            assertTrue(results.toString(), results.any { it.first == "web_list_elements" && it.second.contains(""""ref":"@e1","role":"button","name":"Add","clickable":true,"bounds":[750,700,750,700]""") })
            // Two taps on the button: one by the listed ref, one at the listed point.
            assertTrue(results.toString(), results.last { it.first == "web_wait_for" }.second.contains("\"met\":true"))
            // Each tap changes only the page's text (the button stays "Add"), and reads as an effect, not as none.
            assertTrue(results.toString(), results.filter { it.first == "web_tap" }.let { taps -> taps.size == 2 && taps.all { """"effect":{"kind":"changed"""" in it.second } })
        } finally {
            server.close()
        }
    }

    /** A proxy saved as the settings page saves it carries the next page a run opens, with no restart; cleared, it doesn't. */
    @Test
    fun aSavedProxyCarriesTheNextPage() {
        // The model stand-in serves as the proxy (the run's model calls go through it too) and keeps the paths it was asked for.
        val server = ModelServer(key = "sk-test")
        val store = NetProxyStore.get(app)
        fun openShopWith(proxy: String) {
            runBlocking { commitProxy(proxy, store, mutableStateOf(null), mutableStateOf(true)) }
            hits.clear()
            server.lastBody.clear()
            val conversation = app.conversations.newConversation()
            start("""call web_navigate {"url":"http://127.0.0.1:${pages.address.port}/shop"}""", conversation)
            waitUntil(timeoutMs = 60_000) { app.conversations.turns(conversation).isNotEmpty() }
        }
        try {
            connectChromium(server)
            openShopWith(server.baseUrl)
            assertTrue("${server.lastBody.keys} $hits", server.lastBody.containsKey("/shop") && "/shop" !in hits)
            openShopWith("")
            assertTrue("${server.lastBody.keys} $hits", !server.lastBody.containsKey("/shop") && "/shop" in hits)
        } finally {
            store.save("")
            server.close()
        }
    }

    /** A run on a web page that the user takes over shows them the page; the hand-back returns it to the run. */
    @Test
    fun aTakenOverPageGoesToTheUserAndBack() {
        val server = ModelServer(key = "sk-test")
        try {
            connectChromium(server)
            val conversation = app.conversations.newConversation()
            val shop = "http://127.0.0.1:${pages.address.port}/shop"
            start("""call web_navigate {"url":"$shop"} then call hand_to_user {"reason":"login","message":"Sign in"} then call web_read {}""", conversation)
            waitUntil(timeoutMs = 60_000) { app.taskState.runs.value.lastOrNull()?.state?.value is TaskState.WaitingTakeover }
            TaskService.takeOver(app)
            var page: Intent? = null
            waitUntil { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == WebTakeoverActivity::class.java.name }?.let { page = it } != null }
            assertEquals(shop, page!!.getStringExtra(WebHandover.EXTRA_HOST))
            TaskService.handBack(app)
            waitUntil(timeoutMs = 60_000) { app.conversations.turns(conversation).isNotEmpty() }

            val results = RunStore(app).events(app.conversations.turns(conversation).last().runId!!)
                .filterIsInstance<RunEvent.ToolResult>().associate { it.tool to it.resultJson }
            assertTrue(results.toString(), results.getValue("hand_to_user").contains("\"stoppedAt\":\"$shop\""))
            // The run reads the page again after the hand-back.
            assertTrue(results.toString(), results.getValue("web_read").contains("Green tea 12"))
        } finally {
            server.close()
        }
    }

    private fun connectChromium(server: ModelServer) {
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl, ProviderConfig.Kind.Anthropic)
        // The shell helper opens the WebView's devtools socket: here, a connection to headless Chromium.
        val device = object : ShellDeviceStandIn() {
            override fun openDevtoolsSocket(name: String?): ParcelFileDescriptor? = chromium.open(name!!)
        }
        val hub = app.phone.hub
        hub.handoff(HelperHandoff.SHELL_UID, 4242, Bundle().apply {
            putBinder(HelperHandoff.KEY_BINDER, device.asBinder())
            putString(HelperHandoff.KEY_NONCE, hub.nonce())
            putInt(HelperHandoff.KEY_UID, HelperHandoff.SHELL_UID)
            putInt(HelperHandoff.KEY_PID, 4242)
            putString(HelperHandoff.KEY_APK, app.applicationInfo.sourceDir)
        })
    }

    private fun start(goal: String, conversation: String) {
        TaskService.start(app, goal, conversation)
        Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }
}
