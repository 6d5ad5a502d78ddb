package com.dradedex.agent.ui

import com.dradedex.agent.settings.NetProxyStore

/** 读取已保存的网络代理地址。 */
private suspend fun loadProxies(proxies: NetProxyStore): String =
    proxies.get()
