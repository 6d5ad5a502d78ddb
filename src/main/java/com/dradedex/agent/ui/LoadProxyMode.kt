package com.dradedex.agent.ui

import com.dradedex.agent.cap.web.WebProxy

/** 读取当前全局联网模式。 */
private suspend fun loadProxyMode(): WebProxy.Mode =
    WebProxy.mode()
