package com.dradedex.agent.browser

import com.dradedex.agent.cap.web.SiteEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File

/** A favorite site on the start page; [loggedIn] when the user signed in to it. */
data class Favorite(val host: String, val loggedIn: Boolean)

/**
 * The user's own favorite edits, kept in [file]: host to true (added) or false (removed).
 */
class FavoriteEdits(private val file: File) {
    private val serializer = MapSerializer(String.serializer(), Boolean.serializer())
    private val state = MutableStateFlow(
        runCatching { Json.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyMap()),
    )
    val edits: StateFlow<Map<String, Boolean>> = state.asStateFlow()

    fun add(host: String) = put(host, true)
    fun remove(host: String) = put(host, false)

    @Synchronized
    private fun put(host: String, on: Boolean) {
        val next = LinkedHashMap(state.value).apply { remove(host); put(host, on) }
        file.parentFile?.mkdirs()
        file.writeText(Json.encodeToString(serializer, next))
        state.value = next
    }
}

object BrowserFavorites {
    /**
     * The favorites: sites the user signed in to, then those he added, less those he removed.
     */
    fun combine(edits: Map<String, Boolean>, entries: List<SiteEntry>): List<Favorite> {
        val signedIn = entries.filter { it.loggedInByUser }.map { it.host }
        val hosts = (signedIn + edits.filterValues { it }.keys).distinct().filter { edits[it] != false }
        return hosts.map { host -> Favorite(host, host in signedIn) }
    }

    fun contains(favorites: List<Favorite>, host: String): Boolean = favorites.any { it.host == host }

    /** Whether [host] has a sign-in in the registry. */
    fun loggedIn(entries: List<SiteEntry>, host: String): Boolean = entries.any { it.host == host }
}
