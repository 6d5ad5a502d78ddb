package com.dradedex.agent.ui

import com.dradedex.agent.cap.web.WebProxy

/** The words of the network proxy row and dialog. */
object NetProxyCopy {
    const val TITLE = "Network proxy"

    /** The row's subtitle: the saved proxy, and whether the web pages go through a proxy too. */
    fun subtitle(proxy: String, browser: WebProxy.Mode?): String = when (browser) {
        is WebProxy.Mode.Proxy -> "$proxy · web pages too"
        WebProxy.Mode.Direct -> "$proxy · web pages direct"
        null -> proxy
    }
}
