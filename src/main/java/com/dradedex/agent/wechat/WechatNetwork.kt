package com.dradedex.agent.wechat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Watches the default network while started and calls [onChange] when a network becomes
 * available again, so a long-poll stuck on a dead connection is restarted.
 */
class WechatNetwork(private val context: Context, private val onChange: () -> Unit) {
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    fun start() {
        if (callback != null) return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            private var first = cm.activeNetwork != null

            override fun onAvailable(network: Network) {
                // The first call only reports the network present at registration.
                if (first) first = false else onChange()
            }
        }
        runCatching { cm.registerDefaultNetworkCallback(cb) }.onSuccess { callback = cb }
    }

    @Synchronized
    fun stop() {
        val cb = callback ?: return
        callback = null
        runCatching { context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
    }
}
