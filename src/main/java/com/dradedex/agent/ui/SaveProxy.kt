/*
 * Stores the proxy string exactly as given, without trimming.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.settings.NetProxyStore

/** 持久化网络代理地址。 */
internal suspend fun saveProxy(proxies: NetProxyStore, v: String) {
    proxies.set(v)
}
