package com.dradedex.agent.core.cap.web

import java.net.URI

/** What the pages make of a typed address. */
object WebUrlPolicy {
    /** The lower-case host of an http(s) [url], or null when it has none. */
    fun host(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
        return uri.host?.lowercase()?.takeIf { it.isNotEmpty() }
    }

    /**
     * The address to open for [input]: itself when it has a scheme, `https://` before a bare
     * host, or null when it reads as a search.
     */
    fun addressOf(input: String): String? {
        val text = input.trim()
        if (text.isEmpty() || text.any { it.isWhitespace() }) return null
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(text)) return text
        val hostPart = text.substringBefore('/').substringBefore(':')
        val isHost = hostPart == "localhost" || Regex("^[0-9.]+$").matches(hostPart) ||
            Regex("^([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}$").matches(hostPart)
        return if (isHost) "https://$text" else null
    }
}
