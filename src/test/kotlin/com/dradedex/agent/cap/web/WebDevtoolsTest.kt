package com.dradedex.agent.cap.web

import com.dradedex.agent.cap.web.cdp.CdpError
import com.dradedex.agent.cap.web.cdp.CdpPage
import com.dradedex.agent.cap.web.cdp.WebDevtools
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ChromiumDevtools
import java.net.InetSocketAddress

/** Pages driven over the devtools protocol against headless Chromium through the socket stand-in. */
@RunWith(RobolectricTestRunner::class)
// A plain application: HanaApp applies the proxy setting itself at start, which would race the proxy test.
@Config(application = android.app.Application::class)
class WebDevtoolsTest {
    companion object {
        private lateinit var chromium: ChromiumDevtools
        private lateinit var pages: HttpServer
        /** Requests that reached the loopback proxy, as "host path". */
        private val proxied = mutableListOf<String>()
        private lateinit var proxy: HttpServer

        private fun serve(html: String, into: HttpServer, path: String) = into.createContext(path) { ex ->
            if (into === proxy) synchronized(proxied) { proxied += "${ex.requestHeaders.getFirst("Host")} ${ex.requestURI.path}" }
            val body = html.replace("HOST", ex.requestHeaders.getFirst("Host").orEmpty()).toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }

        @BeforeClass @JvmStatic fun start() {
            chromium = ChromiumDevtools()
            pages = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            serve(
                """<html><head><title>Orders</title></head><body><h1>Orders</h1>
                <button id="b" onclick="document.getElementById('out').innerText='Shipped 3 parcels'">Ship</button>
                <a href="/second">Next</a><p id="out">Waiting</p></body></html>""",
                pages, "/first",
            )
            serve("<html><body><p>Second page</p></body></html>", pages, "/second")
            pages.start()
            proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            serve("<html><body><p>Via proxy for HOST</p></body></html>", proxy, "/")
            proxy.start()
        }

        @AfterClass @JvmStatic fun stop() {
            chromium.close()
            pages.stop(0)
            proxy.stop(0)
        }
    }

    private val devtools = WebDevtools(hook = { chromium.open(it) })
    private fun url(path: String) = "http://127.0.0.1:${pages.address.port}$path"

    @Test
    fun navigateReadTapWaitAndGoBackOnARealPage() = runBlocking {
        devtools.connect().use { cdp ->
            CdpPage.open(cdp, url("/first"), WebProxy.Mode.Direct).use { page ->
                assertEquals("Orders", page.tab().title)
                assertTrue(devtools.targets().any { it["id"].toString().contains(page.targetId) })
                assertTrue(page.readText().startsWith("Orders"))
                val ship = page.elements().first { it.name == "Ship" }
                page.tap(ship.x, ship.y)
                assertTrue(page.waitForText("Shipped 3 parcels", 5_000))
                assertFalse(page.waitForText("Never there", 300))
                assertEquals("Waiting", page.evaluate("'Waiting'").content)
                val next = page.elements().first { it.role == "a" }
                assertEquals("Next", next.name)
                page.navigate(url("/second"))
                assertEquals("Second page", page.readText())
                assertTrue(page.back())
                assertTrue(page.waitForText("Orders", 5_000))
            }
        }
        assertTrue(chromium.opened.all { it.startsWith("webview_devtools_remote_") })
    }

    @Test
    fun scriptErrorsAndBadCommandsFailAsProtocolErrors() = runBlocking {
        devtools.connect().use { cdp ->
            CdpPage.open(cdp, "about:blank", WebProxy.Mode.Direct).use { page ->
                val thrown = runCatching { page.evaluate("(() => { throw new Error('boom') })()") }.exceptionOrNull()
                assertTrue(thrown is CdpError && "boom" in thrown.message!!)
            }
            val bad = runCatching { cdp.send("No.suchMethod") }.exceptionOrNull()
            assertTrue(bad is CdpError)
        }
    }

    @Test
    fun theProxySettingIsAppliedToNewPages() = runBlocking {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val setting = com.dradedex.agent.settings.NetProxyStore.get(app)
        setting.save("127.0.0.1:${proxy.address.port}")
        try {
            val mode = WebProxy.apply(app)
            assertEquals(WebProxy.Mode.Proxy("http://127.0.0.1:${proxy.address.port}"), WebProxy.mode())
            devtools.connect().use { cdp ->
                CdpPage.open(cdp, "http://shop.test/cart", mode).use { page ->
                    assertEquals("Via proxy for shop.test", page.readText())
                }
            }
            assertTrue(synchronized(proxied) { proxied.toList() }.contains("shop.test /cart"))
        } finally {
            setting.save("")
            WebProxy.apply(app)
        }
        assertEquals(WebProxy.Mode.Direct, WebProxy.mode())
    }
}
