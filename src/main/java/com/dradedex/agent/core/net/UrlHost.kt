package com.dradedex.agent.core.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Hosts of URLs, for naming a site. */
object UrlHost {
    /** The host of [url] in lower case without a leading `www.`; null when [url] is no http(s) URL. */
    fun of(url: String?): String? {
        val t = url?.trim().orEmpty()
        if (t.isEmpty()) return null
        val parsed = (t.toHttpUrlOrNull() ?: "https://$t".takeIf { "://" !in t }?.toHttpUrlOrNull()) ?: return null
        return parsed.host.lowercase().removePrefix("www.")
    }

    /** Whether [a] and [b] are on the same site: the same host, or one a subdomain of the other. */
    fun sameSite(a: String?, b: String?): Boolean {
        val x = of(a) ?: return false
        val y = of(b) ?: return false
        return x == y || x.endsWith(".$y") || y.endsWith(".$x")
    }
}

/** Which hosts are this device or its local network. */
object LocalHosts {
    /** Whether [host] is loopback, a private network address or a `.local`/`.lan` name. */
    fun isLocal(host: String): Boolean {
        val h = host.lowercase().trim('[', ']')
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local") || h.endsWith(".lan")) return true
        if (h == "::1" || h.startsWith("fe80:") || h.startsWith("fc") || h.startsWith("fd")) return ':' in h
        val p = h.split('.').mapNotNull { it.toIntOrNull() }
        if (p.size != 4 || h.count { it == '.' } != 3) return false
        return p[0] == 127 || p[0] == 10 || (p[0] == 192 && p[1] == 168) ||
            (p[0] == 172 && p[1] in 16..31) || (p[0] == 169 && p[1] == 254) || (p[0] == 100 && p[1] in 64..127)
    }

    /** Whether [url] is plain http to a host off this device and its network (the key would travel unprotected). */
    fun unencryptedRemote(url: String): Boolean {
        val u = url.trim().toHttpUrlOrNull() ?: return false
        return !u.isHttps && !isLocal(u.host)
    }
}
