package com.dradedex.agent.browser

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/** The log of recent pages and searches, newest first, kept in [file]. */
class RecentPages(private val file: File, private val max: Int = 50) {
    private val json = Json { ignoreUnknownKeys = true }
    private val state = MutableStateFlow(
        runCatching { json.decodeFromString(ListSerializer(RecentItem.serializer()), file.readText()) }.getOrDefault(emptyList()),
    )
    val entries: StateFlow<List<RecentItem>> = state.asStateFlow()

    @Synchronized
    private fun save(next: List<RecentItem>) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(ListSerializer(RecentItem.serializer()), next))
        state.value = next
    }

    /** Notes [item]; an earlier visit of the same address gives way to it. */
    @Synchronized
    fun note(item: RecentItem) = save((listOf(item) + state.value.filter { it.url != item.url }).take(max))

    @Synchronized
    fun forget(item: RecentItem) = save(state.value.filter { it.url != item.url })

    fun clear() = save(emptyList())
}
