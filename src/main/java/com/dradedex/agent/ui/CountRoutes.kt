package com.dradedex.agent.ui

import com.dradedex.agent.replay.FileRouteStore

/** 抓取路线条数；读取失败时返回 null。 */
internal suspend fun countRoutes(routeStore: FileRouteStore): Int? =
    runCatching { routeStore.count() }.getOrNull()
