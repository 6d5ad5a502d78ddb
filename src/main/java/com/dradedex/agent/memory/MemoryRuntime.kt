/*
 * Builds the app's memory components on first use and keeps one instance of each, and tracks
 * per-run notes in a shared state flow. Every getter is synchronized and caches its result, and
 * some getters build their parts through other getters: the store uses the encrypted file and
 * archive, and the consolidation worker uses the store, task memory, fact graph and markdown file.
 * Notes are a map keyed by run id. Publishing, stripping and wiping replace that map through
 * compare-and-set retry loops, so concurrent updates are not lost. Callers get the instance
 * through of(), which needs the Application to implement Owner.
 */
package com.dradedex.agent.memory

import android.content.Context
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.core.memory.MarkdownMemoryFile
import com.dradedex.agent.core.memory.MemoryItem
import com.dradedex.agent.core.memory.MemoryStore
import com.dradedex.agent.core.memory.ProfileStore
import com.dradedex.agent.core.memory.TaskMemoryStore
import com.dradedex.agent.core.memory.TemporalFactGraph
import com.dradedex.agent.knowledge.AppKnowledgeFiles
import com.dradedex.agent.settings.KeystoreKeyCipher
import com.dradedex.agent.settings.MemorySettings
import com.dradedex.agent.skills.PersonalSkillFiles
import java.io.File
import java.security.KeyStore
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lazily built memory components shared by the app. Implement [MemoryRuntime.Owner]
 * on the [android.app.Application].
 */

class MemoryRuntime(context: Context) {

    /**
     * A null memory makes of() fail just as a missing Owner does.
     */
    interface Owner { val memory: MemoryRuntime? }

    private val app = context.applicationContext

    /**
     * The SupervisorJob keeps one failed child, such as the items collector, from cancelling the
     * other coroutines in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keyed by runId; publishing a note set with an existing runId replaces that entry.
     */
    private val _notes = MutableStateFlow<Map<String, RunNotes>>(emptyMap())
    val notes: StateFlow<Map<String, RunNotes>> = _notes.asStateFlow()

    private val _open = MutableStateFlow<MemoryOpen?>(null)

    val openRequest: StateFlow<MemoryOpen?> = _open.asStateFlow()



    /**
     * A null value clears the request. Because StateFlow skips values equal to the current one,
     * setting an equal request again does not notify collectors.
     */
    fun requestOpen(o: MemoryOpen?) { _open.value = o }

    /**
     * Every call returns the same shared flow, which starts empty. It stays empty if store() throws, and
     * otherwise follows the store's items on the IO dispatcher.
     */
    fun items(): StateFlow<List<MemoryItem>> = itemsFlow

    /**
     * The collector starts on first access only. If store() throws, the failure is swallowed and
     * the flow is never retried.
     */
    private val itemsFlow: StateFlow<List<MemoryItem>> by lazy {
        val flow = MutableStateFlow<List<MemoryItem>>(emptyList())
        scope.launch(Dispatchers.IO) {
            runCatching { store() }.getOrNull()?.items?.collect { flow.value = it }
        }
        flow.asStateFlow()
    }

    /**
     * Each field stays null until its getter runs and is read or written only inside synchronized
     * methods.
     */
    private var file: EncryptedMemoryFile? = null
    private var archiveFile: EncryptedMemoryArchiveFile? = null
    private var store: MemoryStore? = null
    private var taskMemoryStore: TaskMemoryStore? = null
    private var factGraph: TemporalFactGraph? = null
    private var markdownFile: MarkdownMemoryFile? = null
    private var sleepWorker: SleepConsolidationWorker? = null
    private var skills: PersonalSkillFiles? = null
    private var profile: ProfileStore? = null
    private var appKnowledge: AppKnowledgeFiles? = null
    private var settings: MemorySettings? = null

    @Synchronized
    fun file(): EncryptedMemoryFile =
        file ?: EncryptedMemoryFile(
            app.filesDir, KeystoreKeyCipher(KEY_ALIAS), System::currentTimeMillis
        ).also { file = it }

    @Synchronized
    fun archiveFile(): EncryptedMemoryArchiveFile =
        archiveFile ?: EncryptedMemoryArchiveFile(
            app.filesDir, KeystoreKeyCipher(KEY_ALIAS)
        ).also { archiveFile = it }

    /**
     * Calling file() and archiveFile() from here is safe because the monitor is reentrant, so it
     * does not deadlock.
     */
    @Synchronized
    fun store(): MemoryStore =
        store ?: MemoryStore(
            persistence = file(),
            clock = System::currentTimeMillis,
            ids = { UUID.randomUUID().toString() },
            archivePersistence = archiveFile(),
        ).also { store = it }

    @Synchronized
    fun taskMemoryStore(): TaskMemoryStore =
        taskMemoryStore ?: TaskMemoryStore(
            File(app.filesDir, "memory/task_memory.json"),
        ).also { taskMemoryStore = it }

    @Synchronized
    fun factGraph(): TemporalFactGraph =
        factGraph ?: TemporalFactGraph(
            File(app.filesDir, "memory/fact_graph.json"),
        ).also { factGraph = it }

    @Synchronized
    fun markdownFile(): MarkdownMemoryFile =
        markdownFile ?: MarkdownMemoryFile(
            File(app.filesDir, "memory/MEMORY.md"),
        ).also { markdownFile = it }

    @Synchronized
    fun sleepConsolidationWorker(): SleepConsolidationWorker =
        sleepWorker ?: SleepConsolidationWorker(
            memoryStore = store(),
            taskMemoryStore = taskMemoryStore(),
            factGraph = factGraph(),
            markdownFile = markdownFile(),
            routinesFile = File(app.filesDir, "memory/routines.json"),
        ).also { sleepWorker = it }

    @Synchronized
    fun skills(): PersonalSkillFiles =
        skills ?: PersonalSkillFiles(app.filesDir).also { skills = it }

    /**
     * The profile is encrypted under the same keystore alias as the memory file and archive.
     */
    @Synchronized
    fun profile(): ProfileStore =
        profile ?: ProfileStore(
            backend = FileProfileBackend(
                File(app.filesDir, "memory/profile.bin"),
                KeystoreKeyCipher(KEY_ALIAS),
            ),
            idGen = { UUID.randomUUID().toString() },
        ).also { profile = it }

    @Synchronized
    fun appKnowledge(): AppKnowledgeFiles =
        appKnowledge ?: AppKnowledgeFiles(app.filesDir).also { appKnowledge = it }

    @Synchronized
    fun settings(): MemorySettings =
        settings ?: MemorySettings(File(app.filesDir, "memory_settings.json")).also { settings = it }

    /** Deletes all stored memory, its key, personal skills and app drafts, and clears every run's notes. */
    @Synchronized
    fun wipeAll() {
        store().clearAll()
        archiveFile().clearArchive()
        // Safe calls mean components that were never built are not created here just to be
        // cleared.
        taskMemoryStore?.clear()
        factGraph?.clear()
        markdownFile?.delete()
        File(app.filesDir, "memory/routines.json").delete()
        // The encrypted file is wiped before its key is deleted below. Errors from the keystore
        // deletion are ignored.
        file().wipe()
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").run { load(null); deleteEntry(KEY_ALIAS) }
        }
        File(app.filesDir, "skills").deleteRecursively()
        File(app.filesDir, "knowledge/app-drafts").deleteRecursively()
        // Passing null makes keep() return false for every id, so all memory notes and used-memory
        // ids are removed.
        stripMemory(null)

        // If another thread changes the map between the read and compareAndSet, the loop retries
        // on the new map. Only skillNotes are cleared; the entries themselves stay.
        while (true) {
            val cur = _notes.value
            val cleared = cur.mapValues { it.value.copy(skillNotes = emptyList()) }
            if (_notes.compareAndSet(cur, cleared)) break
        }
    }


    /** Strips the given memory ids (all of them when null) from every run’s notes and stored conversations. */
    fun stripMemory(ids: Set<String>?) {
        // For example, ids = {"a"} turns usedMemory ["a","b"] into ["b"]. With null ids, nothing
        // is kept.
        fun keep(s: String) = ids != null && s !in ids
        while (true) {
            val cur = _notes.value
            val cleaned = cur.mapValues { (_, r) ->
                r.copy(
                    memoryNotes = r.memoryNotes.filter { keep(it.memoryId) },
                    usedMemory = r.usedMemory.filter { keep(it) },
                )
            }
            if (_notes.compareAndSet(cur, cleaned)) break
        }
        // Failures while cleaning stored conversations are ignored, so the in-memory notes above
        // stay stripped either way.
        runCatching { ConversationStore.shared(app).stripMemory(ids) }
    }

    fun publish(n: RunNotes) {
        while (true) {
            val cur = _notes.value
            // `cur + pair` builds a new map, so collectors always see a new value and never a map
            // changed in place.
            if (_notes.compareAndSet(cur, cur + (n.runId to n))) break
        }
    }

    companion object {
        /**
         * Alias of the keystore key shared by the memory file, the archive and the profile.
         * wipeAll deletes it.
         */
        const val KEY_ALIAS = "hana-memory"


        /**
         * Throws IllegalStateException when the Application does not implement Owner or its memory
         * is null.
         */
        fun of(context: Context): MemoryRuntime =
            (context.applicationContext as? Owner)?.memory
                ?: error(
                    "the Application (${context.applicationContext.javaClass.name}) must implement " +
                            "MemoryRuntime.Owner to give the memory runtime"
                )
    }
}
