/*
 * Clears the route store on the IO dispatcher and publishes the resulting count to UI state.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import com.dradedex.agent.replay.FileRouteStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 清空路线索引并刷新路线条数。 */
internal suspend fun refreshRouteCount(routeStore: FileRouteStore, routeCount: MutableState<Int?>) {
    val count = withContext(Dispatchers.IO) { clearAndCountRoutes(routeStore) }
    // Set only after withContext returns, back on the caller's context.
    routeCount.value = count
}
