package com.dradedex.agent.replay

import android.content.Context
import com.dradedex.agent.core.assembly.knownTools
import com.dradedex.agent.core.assembly.legacyNames
import com.dradedex.agent.core.assembly.recordedTools
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.replay.MAX_ROUTE_BYTES
import com.dradedex.agent.core.replay.MAX_ROUTE_STEPS
import com.dradedex.agent.core.replay.Route
import com.dradedex.agent.core.replay.RouteCodec
import com.dradedex.agent.core.replay.RouteStep
import com.dradedex.agent.core.replay.RouteStore
import com.dradedex.agent.core.replay.withCurrentToolNames
import java.io.File

/**
 * The recorded routes on disk: one encoded [Route] per line of [file], read once and kept in
 * memory; every change rewrites the file. Reached through [shared] from an Application that
 * implements [Owner].
 */
class FileRouteStore(private val file: File) : RouteStore {

    /** Implemented by the Application to hand out its one [FileRouteStore]. */
    interface Owner {
        val routes: FileRouteStore
    }

    private var byId: LinkedHashMap<String, Route>? = null

    /** Re-reads the file; unreadable lines are skipped, retired tool names are read as their current ones. */
    @Synchronized
    fun load() {
        val read = LinkedHashMap<String, Route>()
        val legacy = legacyNames()
        val tools = knownTools()
        if (file.isFile) {
            file.readLines().filter { it.isNotBlank() }.forEach { line ->
                runCatching { RouteCodec.decode(line) }.getOrNull()?.let { read[it.id] = it.withCurrentToolNames(legacy, tools) }
            }
        }
        byId = read
    }

    @Synchronized
    private fun routes(): LinkedHashMap<String, Route> = byId ?: run { load(); byId!! }

    /** Every route kept, in the order they were first stored. */
    @Synchronized
    fun rules(): List<Route> = routes().values.toList()

    @Synchronized
    fun count(): Int = routes().size

    /** Forgets every route. */
    @Synchronized
    fun clear() {
        byId = LinkedHashMap()
        file.delete()
    }

    override fun all(): List<Route> = rules()

    @Synchronized
    override fun put(route: Route) {
        routes()[route.id] = route
        save()
    }

    @Synchronized
    override fun update(id: String, change: (Route) -> Route) {
        val map = routes()
        val old = map[id] ?: return
        map[id] = change(old)
        save()
    }

    /**
     * Keeps a finished run's effective, routable actions ([events]) as the route of [goal]; a goal
     * that has its route keeps it. Nothing is kept for a run that replayed a route or has no such
     * actions, one that acted on protected content, or a route over the step or size limits.
     * Returns the route stored.
     */
    @Synchronized
    fun record(goal: String, events: List<RunEvent>, now: Long = System.currentTimeMillis()): Route? {
        val tools = recordedTools()
        val acts = events.filterIsInstance<RunEvent.ActionTarget>().filter { it.effective && tools[it.tool]?.routable == true }
        if (events.any { it is RunEvent.Replay } || acts.isEmpty() || acts.size > MAX_ROUTE_STEPS || acts.any { it.secret }) return null
        val template = goal.trim()
        val id = "route_" + Integer.toHexString(template.lowercase().hashCode())
        if (routes().containsKey(id)) return null
        val route = Route(
            id = id, template = template, slots = 0,
            packages = acts.flatMap { listOfNotNull(it.before.packageName, it.after.packageName) }.distinct(),
            appVersions = emptyMap(),
            steps = acts.map { RouteStep(tools[it.tool]!!.name, it.argsJson, it.target, it.before, it.after) },
            lastUsedMs = now,
        )
        if (RouteCodec.encode(route).length > MAX_ROUTE_BYTES) return null
        put(route)
        return route
    }

    private fun save() {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(routes().values.joinToString("") { RouteCodec.encode(it) + "\n" })
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }

    companion object {
        /** A store over the app's routes file. */
        fun create(context: Context): FileRouteStore =
            FileRouteStore(File(context.applicationContext.filesDir, "routes/routes.jsonl"))

        /** The Application's store when it is an [Owner], else one over the same file. */
        fun shared(context: Context): FileRouteStore =
            (context.applicationContext as? Owner)?.routes ?: create(context)
    }
}
