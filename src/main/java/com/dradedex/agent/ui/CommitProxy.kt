/*
 * Saves the proxy input on the IO dispatcher, then updates UI state and leaves edit mode.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import com.dradedex.agent.settings.NetProxyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 提交代理输入：持久化并更新本地状态。 */
internal suspend fun commitProxy(
    v: String,
    proxies: NetProxyStore,
    proxy: MutableState<String?>,
    editingProxy: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { saveProxy(proxies, v) }
    // The raw input is stored, but the state keeps the trimmed value.
    proxy.value = v.trim()
    editingProxy.value = false
}
