package com.dradedex.agent.core.replay

/** Where recorded routes are kept. */
interface RouteStore {
    /** Every route kept. */
    fun all(): List<Route>

    /** Stores [route], replacing the one with its id. */
    fun put(route: Route)

    /** Rewrites the route [id] through [change]; nothing happens when there is none. */
    fun update(id: String, change: (Route) -> Route)
}

/** A [RouteStore] in memory. */
class MemoryRouteStore(routes: List<Route> = emptyList()) : RouteStore {
    private val byId = LinkedHashMap<String, Route>().apply { routes.forEach { put(it.id, it) } }

    @Synchronized override fun all(): List<Route> = byId.values.toList()

    @Synchronized override fun put(route: Route) { byId[route.id] = route }

    @Synchronized override fun update(id: String, change: (Route) -> Route) {
        byId[id]?.let { byId[id] = change(it) }
    }
}
