package com.dradedex.agent.cap.web

import android.content.Context

/**
 * The proxy the pages go through. The process's proxy setting (the `http.proxyHost` /
 * `socksProxyHost` properties the network settings install) is read by [systemMode];
 * [apply] makes the pages follow it, and new page contexts opened over devtools use [mode].
 */
object WebProxy {
    sealed interface Mode {
        /** Pages connect directly. */
        data object Direct : Mode
        /** Pages go through [server], `scheme://host:port`. */
        data class Proxy(val server: String) : Mode
    }

    @Volatile
    private var applied: Mode = Mode.Direct

    /** The mode the pages use now. */
    suspend fun mode(): Mode = applied

    /** The mode the process's proxy setting asks for. */
    fun systemMode(): Mode {
        val http = System.getProperty("http.proxyHost")
        if (!http.isNullOrBlank()) {
            return Mode.Proxy("http://$http:${System.getProperty("http.proxyPort")?.takeIf { it.isNotBlank() } ?: "80"}")
        }
        val socks = System.getProperty("socksProxyHost")
        if (!socks.isNullOrBlank()) {
            return Mode.Proxy("socks5://$socks:${System.getProperty("socksProxyPort")?.takeIf { it.isNotBlank() } ?: "1080"}")
        }
        return Mode.Direct
    }

    /** Applies the process's proxy setting to the pages opened from now on. */
    fun apply(context: Context): Mode {
        val mode = systemMode()
        applied = mode
        return mode
    }
}
