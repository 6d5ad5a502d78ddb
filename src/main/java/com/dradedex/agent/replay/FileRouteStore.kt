package com.dradedex.agent.replay

import android.content.Context
import com.dradedex.agent.core.assembly.knownTools
import com.dradedex.agent.core.assembly.legacyNames
import com.dradedex.agent.core.replay.Route
import com.dradedex.agent.core.replay.RouteCodec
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
