package com.dradedex.agent.core.net

import java.io.IOException
import java.net.Authenticator
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/** Why a request failed at the proxy rather than at the server. */
enum class ProxyFailure { Unreachable, AuthFailed }

/**
 * A proxy setting: `http://[user:pass@]host:port` or `socks5://[user:pass@]host:port`
 * (`socks://` and `socks5h://` read as SOCKS too).
 */
data class ProxySpec(
    val type: Proxy.Type,
    val host: String,
    val port: Int,
    val user: String? = null,
    val password: String? = null,
) {
    val proxy: Proxy get() = Proxy(type, InetSocketAddress.createUnresolved(host, port))

    /** The setting without its password, for display. */
    fun display(): String {
        val scheme = if (type == Proxy.Type.SOCKS) "socks5" else "http"
        val who = user?.let { "$it@" }.orEmpty()
        return "$scheme://$who$host:$port"
    }

    companion object {
        /** Parses a proxy setting; null for a blank or malformed one. */
        fun parse(text: String?): ProxySpec? {
            val t = text?.trim().orEmpty()
            if (t.isEmpty()) return null
            val withScheme = if ("://" in t) t else "http://$t"
            val uri = runCatching { URI(withScheme) }.getOrNull() ?: return null
            val type = when (uri.scheme?.lowercase()) {
                "http", "https" -> Proxy.Type.HTTP
                "socks", "socks5", "socks5h", "socks4" -> Proxy.Type.SOCKS
                else -> return null
            }
            val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
            val port = if (uri.port > 0) uri.port else if (type == Proxy.Type.SOCKS) 1080 else 8080
            val info = uri.rawUserInfo
            val user = info?.substringBefore(':')?.let { java.net.URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            val pass = info?.takeIf { ':' in it }?.substringAfter(':')?.let { java.net.URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            return ProxySpec(type, host, port, user?.takeIf { it.isNotEmpty() }, pass)
        }
    }
}

/**
 * The app-wide proxy: a [ProxySelector] every shared HTTP client goes through, the HTTP proxy
 * credentials answered on 407, and SOCKS credentials through the JVM authenticator (OkHttp has no
 * SOCKS auth of its own).
 */
class SharedProxy internal constructor() : ProxySelector() {
    @Volatile
    var spec: ProxySpec? = null
        private set

    /** Points every shared client at [spec] (null: direct); pooled connections made the old way are let go. */
    fun apply(spec: ProxySpec?) {
        this.spec = spec
        client.connectionPool.evictAll()
    }

    override fun select(uri: URI?): List<Proxy> = listOf(spec?.proxy ?: Proxy.NO_PROXY)

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit

    /** Answers the JVM's SOCKS credential requests for the configured SOCKS proxy. */
    fun installSocksAuth() {
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                val s = spec ?: return null
                if (s.type != Proxy.Type.SOCKS || s.user == null) return null
                // Only the proxy itself gets the credentials.
                if (requestingHost != null && !requestingHost.equals(s.host, ignoreCase = true)) return null
                return PasswordAuthentication(s.user, s.password.orEmpty().toCharArray())
            }
        })
    }

    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .proxySelector(this)
            .proxyAuthenticator { _, response ->
                val s = spec
                // One try: a second 407 with the same credentials is returned to the caller.
                if (s?.user == null || response.request.header("Proxy-Authorization") != null) {
                    null
                } else {
                    response.request.newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(s.user, s.password.orEmpty()))
                        .build()
                }
            }
            .build()
    }
}

object NetProxy {
    val shared: SharedProxy = SharedProxy()

    /** A builder sharing the app's connection pool and proxy setting. */
    fun sharedClientBuilder(): OkHttpClient.Builder = shared.client.newBuilder()

    /**
     * Whether [e], raised while [http] fetched [url], is the proxy's fault: null when no proxy is
     * in the way or the failure lies beyond it.
     */
    fun failure(http: OkHttpClient, url: HttpUrl, e: IOException): ProxyFailure? {
        val proxy = http.proxy ?: runCatching { http.proxySelector.select(url.toUri()).firstOrNull() }.getOrNull()
        if (proxy == null || proxy.type() == Proxy.Type.DIRECT) return null
        val msg = e.message.orEmpty()
        if (msg.contains("authentication", ignoreCase = true) && msg.contains("SOCKS", ignoreCase = true)) {
            return ProxyFailure.AuthFailed
        }
        if (msg.contains("407")) return ProxyFailure.AuthFailed
        return when (e) {
            is ConnectException, is NoRouteToHostException -> ProxyFailure.Unreachable
            is SocketTimeoutException -> if (msg.contains("connect", ignoreCase = true)) ProxyFailure.Unreachable else null
            // With a proxy the target's name is resolved by the proxy, so a lookup failure here is the proxy's name.
            is UnknownHostException -> if (proxy.type() == Proxy.Type.HTTP) ProxyFailure.Unreachable else null
            // The JVM's SOCKS client reports a refused or garbled proxy as a plain SocketException.
            is SocketException -> if (listOf("SOCKS", "Malformed reply", "refused", "unreachable").any { msg.contains(it, ignoreCase = true) }) ProxyFailure.Unreachable else null
            else -> null
        }
    }
}
