package com.dradedex.agent.cap.web

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The signed-in websites, kept in `sites.json` under [dir]. [entries] follows every change.
 */
open class SiteRegistry(private val dir: File) {
    private val file get() = File(dir, "sites.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val state = MutableStateFlow(load())

    val entries: StateFlow<List<SiteEntry>> = state.asStateFlow()

    private fun load(): List<SiteEntry> = runCatching {
        if (file.isFile) json.decodeFromString(ListSerializer(SiteEntry.serializer()), file.readText()) else emptyList()
    }.getOrDefault(emptyList())

    @Synchronized
    private fun update(change: (List<SiteEntry>) -> List<SiteEntry>) {
        val next = change(state.value).sortedByDescending { it.lastUsedMs }
        dir.mkdirs()
        val tmp = File(dir, "sites.json.tmp")
        tmp.writeText(json.encodeToString(ListSerializer(SiteEntry.serializer()), next))
        tmp.renameTo(file)
        state.value = next
    }

    open fun list(): List<SiteEntry> = state.value

    /** Hosts that asked to verify their sign-in recently. */
    open fun challengedSites(now: Long = System.currentTimeMillis()): Set<String> =
        state.value.filter { it.challenged(now) }.map { it.host }.toSet()

    /** Notes a sign-in on [host]; [byUser] when the user signed in himself. */
    fun noteLogin(host: String, byUser: Boolean, now: Long = System.currentTimeMillis()) = update { all ->
        val old = all.firstOrNull { it.host == host }
        all.filter { it.host != host } +
            SiteEntry(host, byUser || old?.loggedInByUser == true, now, null)
    }

    /** Notes that [host] asked to verify the sign-in again. */
    fun noteChallenge(host: String, now: Long = System.currentTimeMillis()) = update { all ->
        val old = all.firstOrNull { it.host == host } ?: SiteEntry(host, lastUsedMs = now)
        all.filter { it.host != host } + old.copy(challengedAtMs = now)
    }

    fun remove(host: String) = update { all -> all.filter { it.host != host } }

    fun clear() = update { emptyList() }
}
