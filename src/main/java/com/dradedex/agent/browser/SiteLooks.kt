package com.dradedex.agent.browser

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/** How a site shows on a tile: its [name], initial and tile colour; [icon] when one was saved. */
data class SiteFace(val host: String, val name: String, val color: Long, val icon: File? = null) {
    val initial: String get() = name.take(1).uppercase()
}

/**
 * Site faces: a saved face (with its icon under [dir]) per host in [entries], else one made
 * from the host. [request] asks for a host's icon once; [fetch] does the loading.
 */
class SiteLooks(private val dir: File, private val fetch: (String) -> Unit = {}) {
    private val state = MutableStateFlow<Map<String, SiteFace>>(emptyMap())
    private val asked = HashSet<String>()
    val entries: StateFlow<Map<String, SiteFace>> = state.asStateFlow()

    fun iconFile(site: String): File = File(dir, site.lowercase().replace(Regex("[^a-z0-9.-]"), "_") + ".png")

    fun request(host: String) {
        if (synchronized(asked) { !asked.add(host) }) return
        fetch(host)
    }

    /** Saves [face] for its host once its icon is there. */
    fun save(face: SiteFace) {
        state.value = state.value + (face.host to face)
    }

    companion object {
        private val COLORS = longArrayOf(0xFF4C6EF5, 0xFF12B886, 0xFFF76707, 0xFFAE3EC9, 0xFF1098AD, 0xFFE64980)

        /** The face of [host]: the saved one, else one made from the host (and its icon asked for). */
        fun faceOf(host: String, overrides: Map<String, SiteFace>, request: (String) -> Unit): SiteFace {
            overrides[host]?.let { return it }
            request(host)
            val parts = host.removePrefix("www.").removePrefix("m.").split('.')
            val core = if (parts.size >= 2) parts[parts.size - 2] else parts.first()
            val name = core.replaceFirstChar { it.uppercase() }
            return SiteFace(host, name, COLORS[Math.floorMod(host.hashCode(), COLORS.size)])
        }
    }
}
