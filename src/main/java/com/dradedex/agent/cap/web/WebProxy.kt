package com.dradedex.agent.cap.web

import android.content.Context
import com.dradedex.agent.core.net.NetProxy
import com.dradedex.agent.settings.NetProxyStore

/**
 * The proxy the pages go through. The app's network proxy setting ([NetProxyStore], applied to
 * [NetProxy.shared]), else the process's `http.proxyHost` / `socksProxyHost` properties, is read
 * by [systemMode];
 * [apply] loads the setting at start, and new page contexts opened over devtools use [mode], which
 * reads it afresh, so a proxy saved or cleared in the settings reaches the next page opened.
 */
object WebProxy {
    sealed interface Mode {
        /** Pages connect directly. */
        data object Direct : Mode
        /** Pages go through [server], `scheme://host:port`. */
        data class Proxy(val server: String) : Mode
    }

    /** The mode the pages use now: the setting as it is at this moment. */
    suspend fun mode(): Mode = systemMode()

    /** The mode the process's proxy setting asks for. */
    fun systemMode(): Mode {
        NetProxy.shared.spec?.let { spec ->
            return Mode.Proxy("${if (spec.type == java.net.Proxy.Type.SOCKS) "socks5" else "http"}://${spec.host}:${spec.port}")
        }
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

    /** Loads the app's proxy setting, which the pages opened from now on follow. */
    fun apply(context: Context): Mode {
        NetProxyStore.get(context)
        return systemMode()
    }
}
