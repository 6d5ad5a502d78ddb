package com.dradedex.agent.core.net

import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.about.UpdateChecker
import com.dradedex.agent.core.model.HttpSupport
import com.dradedex.agent.core.model.ModelError
import com.dradedex.agent.settings.NetProxyStore
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ModelServer

@RunWith(RobolectricTestRunner::class)
class NetProxyTest {
    private val store get() = NetProxyStore.get(ApplicationProvider.getApplicationContext())

    @After
    fun clear() { store.save("") }

    @Test
    fun savedProxyCarriesTheAppsRequests() = runBlocking {
        // The stand-in serves as the HTTP proxy: the request for another host reaches it.
        ModelServer().use { proxy -> ModelServer().use { server ->
            // A server reached before the proxy is saved, its connection kept alive in the pool.
            val client = NetProxy.sharedClientBuilder().build()
            val known = Request.Builder().url(server.baseUrl + "/v1/models").build()
            HttpSupport.execute(client, known)
            val port = proxy.baseUrl.substringAfterLast(':')
            assertEquals("http://me:secret@127.0.0.1:$port", store.save(" http://me:secret@127.0.0.1:$port "))
            assertEquals("http://me@127.0.0.1:$port", NetProxyStore.display(store.get()))
            val raw = HttpSupport.execute(client, Request.Builder().url("http://models.invalid/v1/models").build())
            assertEquals(200, raw.status)
            assertTrue(raw.body.contains("stub-small"))
            assertEquals(1, proxy.requests.get())
            // The server reached before now goes through the proxy too, and so does the update check.
            HttpSupport.execute(client, known)
            UpdateChecker(File.createTempFile("update", ".json"), "0.2.0", emptyList(), server = { "http://updates.invalid/latest.json" }).check()
            assertEquals(1, server.requests.get())
            assertEquals(3, proxy.requests.get())
        } }
    }

    @Test
    fun unreachableProxyIsTheProxysFault() = runBlocking {
        val closed = ServerSocket(0).use { it.localPort }
        store.save("socks5://127.0.0.1:$closed")
        val client = NetProxy.sharedClientBuilder().build()
        val e = runCatching { HttpSupport.execute(client, Request.Builder().url("http://models.invalid/").build()) }.exceptionOrNull()
        assertEquals(e?.cause.toString(), ProxyFailure.Unreachable, (e as? ModelError.Proxy)?.failure)
        // Without a proxy the same failure stays the network's.
        store.save("")
        val direct = runCatching { HttpSupport.execute(client, Request.Builder().url("http://127.0.0.1:$closed/").build()) }.exceptionOrNull()
        assertTrue(direct is ModelError.Network)
    }

    @Test
    fun malformedProxyIsRefusedAndKeepsTheOld() {
        store.save("http://127.0.0.1:3128")
        assertTrue(runCatching { store.save("ftp://x:1") }.isFailure)
        assertEquals("http://127.0.0.1:3128", store.get())
        assertTrue(LocalHosts.unencryptedRemote("http://example.com/v1"))
        assertTrue(!LocalHosts.unencryptedRemote("http://192.168.1.5:11434/v1"))
    }
}
