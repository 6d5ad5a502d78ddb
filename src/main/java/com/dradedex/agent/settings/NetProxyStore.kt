package com.dradedex.agent.settings

import android.content.Context
import android.content.SharedPreferences
import com.dradedex.agent.core.net.NetProxy
import com.dradedex.agent.core.net.ProxySpec

/**
 * The network proxy setting (`http://[user:pass@]host:port` or `socks5://...`), kept in
 * preferences and applied to the app's shared HTTP clients ([NetProxy]) on load and on save.
 */
class NetProxyStore private constructor(private val prefs: SharedPreferences) {
    /** The saved setting, "" when none. */
    fun get(): String = prefs.getString(KEY, "").orEmpty()

    /** Saves [value] (trimmed; blank clears it) and applies it. */
    fun set(value: String) {
        save(value)
    }

    /** The saved setting for a screen to show, "" when none. */
    fun load(): String = get()

    /**
     * Saves [value] and applies it; returns what was saved ("" for none). A value that does not
     * read as a proxy is refused with [IllegalArgumentException] and nothing changes.
     */
    fun save(value: String): String {
        val v = value.trim()
        val spec = ProxySpec.parse(v)
        require(v.isEmpty() || spec != null) { "not a proxy address: $v" }
        prefs.edit().putString(KEY, v).commit()
        NetProxy.shared.apply(spec)
        return v
    }

    companion object {
        private const val KEY = "proxy"

        @Volatile
        private var instance: NetProxyStore? = null

        /** The app's store; the first call applies the saved setting. */
        fun get(context: Context): NetProxyStore = instance ?: synchronized(this) {
            instance ?: NetProxyStore(context.applicationContext.getSharedPreferences("net_proxy", Context.MODE_PRIVATE))
                .also { store ->
                    NetProxy.shared.apply(ProxySpec.parse(store.get()))
                    instance = store
                }
        }

        /** A saved setting as shown to the user: without its password. */
        fun display(proxy: String): String = ProxySpec.parse(proxy)?.display() ?: proxy.trim()
    }
}
