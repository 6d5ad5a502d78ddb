/*
 * Empties the route store, then reports how many routes remain.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.replay.FileRouteStore

/** 清空本地路线索引并返回当前路线数。 */
internal suspend fun clearAndCountRoutes(routeStore: FileRouteStore): Int {
    routeStore.clear()
    return routeStore.count()
}
