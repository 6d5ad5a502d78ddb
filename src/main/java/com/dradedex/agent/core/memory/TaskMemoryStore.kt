/*
 * Keeps a bounded list of task memories in a StateFlow. The list is loaded from a persistence when
 * the store is built and saved after each change. Each change runs under one lock: add evicts the
 * lowest-scored memories into an archive when the limit is passed, and search and recordAccess
 * raise the strength and access count of recalled memories. A TaskMemoryIndex is rebuilt after
 * each change and before each search, so it matches the current list and time. Archived memories
 * go to an archive persistence when one is given, or else to an in-memory map, and can be searched
 * on their own.
 */
package com.dradedex.agent.core.memory

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TaskMemoryStore(
    private val persistence: TaskMemoryPersistence,
    val limit: Int = 1000,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val archivePersistence: TaskMemoryArchivePersistence? = null
) {
    // The archive file sits next to the memory file and is named after its base name, so
    // tasks.json gives tasks_archive.json in the same directory. A file with no parent uses the
    // current directory.
    constructor(
        file: File,
        limit: Int = 1000,
        clock: () -> Long = { System.currentTimeMillis() }
    ) : this(
        persistence = FileTaskMemoryPersistence(file),
        limit = limit,
        clock = clock,
        archivePersistence = FileTaskMemoryArchivePersistence(
            File(file.parentFile ?: File("."), "${file.nameWithoutExtension}_archive.json")
        )
    )

    private val lock = Any()
    private val _memories = MutableStateFlow<List<TaskMemory>>(emptyList())
    val memories: StateFlow<List<TaskMemory>> = _memories.asStateFlow()
    // Holds archived memories by id only when archivePersistence is null. A repeated id replaces
    // the earlier entry.
    private val fallbackArchive = mutableMapOf<String, TaskMemory>()
    // Rebuilt after each change with the time of that change. Because it is volatile, readers
    // outside the lock see the latest instance.
    @Volatile
    private var index = TaskMemoryIndex(emptyList(), now = clock())
    // Set while the last load failed; saves are skipped then, so the stored file is kept as it is.
    @Volatile
    private var loadFailed = false

    init {
        reload()
    }

    fun reload(): List<TaskMemory> = synchronized(lock) {
        // A failed load leaves the store empty and stops saves until a load succeeds, so the stored
        // file is never replaced by an empty list.
        val loaded = try {
            persistence.load().also { loadFailed = false }
        } catch (e: Exception) {
            loadFailed = true
            emptyList()
        }
        _memories.value = loaded
        index = TaskMemoryIndex(loaded, now = clock())
        loaded
    }

    fun add(memory: TaskMemory): TaskMemory = synchronized(lock) {
        val now = clock()
        // Dropping any entry with the same id first makes add replace that memory rather than
        // duplicate it, and the new version moves to the front.
        val current = _memories.value.filterNot { it.id == memory.id }
        val updated = when {
            // With a limit of zero or less nothing is kept. The new memory and all current ones
            // are archived, and the list becomes empty.
            limit <= 0 -> {
                archiveMemories(listOf(memory) + current)
                emptyList()
            }
            current.size + 1 > limit -> {
                // Example: with a limit of 1000 and 1000 current memories, removeCount is 1, so
                // one memory is evicted to make room for the new one.
                val removeCount = (current.size + 1) - limit
                // Evict the memories with the lowest Ebbinghaus archival score first,
                // the oldest first on ties.
                val removed = current
                    .sortedWith(
                        compareBy<TaskMemory> {
                            EbbinghausRetention.archivalScore(
                                it.lastAccessedAt ?: it.timestamp,
                                now,
                                it.strength,
                                it.accessCount
                            )
                        }.thenBy { it.timestamp }
                    )
                    .take(removeCount)
                val removedIds = removed.map { it.id }.toSet()
                // Archiving happens before _memories changes, so if appendArchive throws, add
                // throws and the store stays as it was.
                archiveMemories(removed)
                listOf(memory) + current.filterNot { it.id in removedIds }
            }
            else -> listOf(memory) + current
        }
        _memories.value = updated
        persistQuietly(updated)
        index = TaskMemoryIndex(updated, now = now)
        memory
    }

    fun get(id: String): TaskMemory? = _memories.value.find { it.id == id }

    fun getAll(): List<TaskMemory> = _memories.value

    fun archived(): List<TaskMemory> = synchronized(lock) {
        // A failing archive load returns an empty list; it does not fall back to the in-memory
        // map.
        archivePersistence?.let { persistence -> runCatching { persistence.loadArchive() }.getOrDefault(emptyList()) }
            ?: fallbackArchive.values.toList()
    }

    fun timeline(limit: Int = 20, beforeTimestamp: Long? = null): List<TaskMemory> {
        var all = _memories.value.sortedByDescending { it.timestamp }
        beforeTimestamp?.let { before -> all = all.filter { it.timestamp < before } }
        // A limit below 1 is raised to 1, so at least one memory comes back when any match.
        // Results are ordered newest first.
        return all.take(limit.coerceAtLeast(1))
    }

    @JvmOverloads
    fun search(
        query: String,
        app: String? = null,
        limit: Int = 10,
        // By default a memory that is recalled is reinforced (spaced repetition, Ebbinghaus).
        reinforce: Boolean = true
    ): List<TaskMemory> = synchronized(lock) {
        val now = clock()
        // Rebuilding the index here with the current time means time-dependent scoring uses the
        // moment of the search, not the time of the last change.
        index = TaskMemoryIndex(_memories.value, now = now)
        val results = index.search(query, app, limit)
        // When reinforcement is off or nothing matched, nothing is saved and the results are
        // returned as found.
        if (!reinforce || results.isEmpty()) return@synchronized results
        val ids = results.map { it.id }.toSet()
        // Reinforced memories by id, used to map the results below.
        val reinforcedById = HashMap<String, TaskMemory>(ids.size)
        val updated = _memories.value.map { memory ->
            if (memory.id in ids) {
                val last = memory.lastAccessedAt ?: memory.timestamp
                memory.copy(
                    lastAccessedAt = now,
                    accessCount = memory.accessCount + 1,
                    strength = EbbinghausRetention.reinforce(memory.strength, last, now)
                ).also { reinforced -> reinforcedById[reinforced.id] = reinforced }
            } else memory
        }
        _memories.value = updated
        persistQuietly(updated)
        index = TaskMemoryIndex(updated, now = now)
        // Results keep the index order but carry the reinforced copies, so callers see the new
        // access counts and strength.
        results.map { reinforcedById[it.id] ?: it }
    }

    fun searchArchive(query: String, app: String? = null, limit: Int = 10): List<TaskMemory> {
        // archived() loads under the lock. The temporary index is then built and searched outside
        // the lock, and nothing is reinforced.
        val archivedMemories = archived()
        if (archivedMemories.isEmpty()) return emptyList()
        val archiveIndex = TaskMemoryIndex(archivedMemories, now = clock())
        return archiveIndex.search(query, app, limit)
    }

    fun recordAccess(ids: List<String>): Unit = synchronized(lock) {
        if (ids.isEmpty()) return
        val wanted = ids.toSet()
        val now = clock()
        var touched = false
        val updated = _memories.value.map { memory ->
            if (memory.id in wanted) {
                touched = true
                val last = memory.lastAccessedAt ?: memory.timestamp
                memory.copy(
                    lastAccessedAt = now,
                    accessCount = memory.accessCount + 1,
                    strength = EbbinghausRetention.reinforce(memory.strength, last, now)
                )
            } else memory
        }
        // If none of the ids exist in the store, nothing is saved and the index is not rebuilt.
        if (touched) {
            _memories.value = updated
            persistQuietly(updated)
            index = TaskMemoryIndex(updated, now = now)
        }
    }

    fun clear() = synchronized(lock) {
        // Resetting loadFailed first lets the empty list be saved. A failure while clearing the
        // archive is ignored.
        loadFailed = false
        _memories.value = emptyList()
        fallbackArchive.clear()
        index = TaskMemoryIndex(emptyList(), now = clock())
        runCatching { archivePersistence?.clearArchive() }
        persistQuietly(emptyList())
    }

    private fun archiveMemories(memories: List<TaskMemory>) {
        if (memories.isEmpty()) return
        // The fallback map is used only without archive persistence; append failures are thrown
        // before the store changes, so no memory is evicted without being archived.
        archivePersistence?.let { persistence ->
            persistence.appendArchive(memories)
        } ?: memories.forEach { memory ->
            fallbackArchive[memory.id] = memory
        }
    }

    private fun persistQuietly(memories: List<TaskMemory>) {
        if (loadFailed) return
        // A failed save is ignored, so the stored file can differ from the in-memory list until a
        // later save succeeds.
        try {
            persistence.save(memories)
        } catch (e: Exception) {
        }
    }
}
