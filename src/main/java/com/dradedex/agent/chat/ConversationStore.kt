package com.dradedex.agent.chat

import android.content.Context
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.agent.Turn
import com.dradedex.agent.core.memory.MemoryNote
import com.dradedex.agent.core.memory.NoteKind
import com.dradedex.agent.core.skills.SkillNote
import java.io.File
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Persists full conversations as one JSON file each, under `filesDir/conversations/`. A
 * conversation's title, pin marker and page origin are kept in small files beside its transcript.
 */
class ConversationStore(private val dir: File) {

    /**
     * The directory is not created here. Writers create it on demand.
     */
    constructor(context: Context) : this(File(context.filesDir, "conversations"))

    /**
     * Which conversations' files just changed content.
     *
     * [extraBufferCapacity] so a write never blocks on a slow collector. Old values are dropped on
     * overflow, so the values are a signal, not truth -- a collector must re-read the file rather
     * than trust the event to carry a complete record.
     */
    private val _changes = MutableSharedFlow<String>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val changes: SharedFlow<String> = _changes.asSharedFlow()

    /** Ids of deleted conversations, so listeners can drop anything still tied to them. */
    private val _deletions = MutableSharedFlow<String>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val deletions: SharedFlow<String> = _deletions.asSharedFlow()

    /**
     * The conversation currently shown on the message surface, or none.
     *
     * Persisted in the `current` file. "Fresh / no conversation yet" is [CurrentChat.Fresh], which
     * is stored as its own marker rather than as a conversation id.
     */
    private val _current = MutableStateFlow(readCurrent())

    /** The current conversation, observable so the surface can follow switches and deletions. */
    val current: StateFlow<CurrentChat?> = _current.asStateFlow()

    /** The conversation currently being read, or none -- see [CurrentChat]. */
    fun currentChat(): CurrentChat? = _current.value

    /** Remember (or clear) the current conversation. Unchanged -> nothing rewritten. */
    @Synchronized
    fun setCurrent(chat: CurrentChat?) {
        // Shadowed so the deleted-id filter below can replace the argument.
        var chat = chat

        // A pointer to a deleted conversation is refused, so a call that runs after [delete]
        // cannot write the stale id back.
        if (chat is CurrentChat.Open) {
            chat = chat.takeIf { safe(it.id) !in deleted }
        }
        // After filtering, a pointer to a deleted id compares as null. If nothing is current, the
        // call ends here.
        if (chat == _current.value) return
        // Created even when clearing, so the write or delete below has a directory to act on.
        dir.mkdirs()
        runCatching {
            when (chat) {
                null -> currentFile().delete()
                CurrentChat.Fresh -> currentFile().writeText(CURRENT_FRESH)
                is CurrentChat.Open -> currentFile().writeText(safe(chat.id))
            }
        }
        // The in-memory value follows the request whether or not the file write succeeded.
        _current.value = chat
    }

    private fun currentFile() = File(dir, "current")

    /**
     * An unreadable or blank file means no current conversation. A stored id passes through [safe]
     * again, and an id that filters to nothing is also treated as none.
     */
    private fun readCurrent() = currentFile().takeIf { it.isFile }
        ?.let { runCatching { it.readText().trim() }.getOrDefault("") }
        ?.takeIf { it.isNotEmpty() }
        ?.let { string ->
            when (string) {
                // Ids from [newConversation] are UUID strings containing '-', so they never equal
                // this marker.
                CURRENT_FRESH -> CurrentChat.Fresh
                else -> safe(string).takeIf { it.isNotEmpty() }?.let { CurrentChat.Open(it) }
            }
        }

    /**
     * Cheap per-conversation summary used by [list], cached so a refresh does not re-parse every
     * conversation file.
     *
     * Keyed on the mtimes of what it was read from -- the transcript file, this conversation's
     * title file, its pin marker and its page-origin file -- so an entry is ignored the moment any
     * of them changes, without re-parsing the transcript on every list call.
     */
    private data class CachedSummary(
        val lastModified: Long,
        val firstUserText: String?,
        val title: String?,
        val titleModified: Long,
        val pinnedAt: Long?,
        val pinModified: Long,
        val pageOrigin: PageOrigin?,
        val pageModified: Long,
    )

    /**
     * This is a plain map that is only touched from methods holding the store lock.
     */
    private val summaryCache = LinkedHashMap<String, CachedSummary>()

    /**
     * Ids deleted during the life of the process, so a late title, pin or page write cannot
     * recreate their files. [append] makes an id live again.
     */
    private val deleted = LinkedHashSet<String>()

    /** A fresh, empty conversation. It is not "saved" yet -- it only appears in [list] once used. */
    fun newConversation(): String = UUID.randomUUID().toString()

    /** The saved conversations, most recently active first, each titled by its title or else its first question. */
    @Synchronized
    fun list(): List<ConversationSummary> {
        /**
         * The ".json" suffix excludes "*.json.tmp" and "*.json.corrupt-*" files. A missing
         * directory gives null, which is treated as no conversations.
         */
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: emptyArray()
        val live = HashSet<String>(files.size)
        return files.sortedByDescending { it.lastModified() }.mapNotNull { f ->
            val id = f.name.removeSuffix(".json")
            live.add(id)
            val cached = summaryCache[id]
            val lastModified = f.lastModified()
            val first = if (cached != null && cached.lastModified == lastModified) {
                cached.firstUserText
            } else {
                turns(id).firstOrNull()?.userText
            }
            // Conversations with no readable first turn are hidden, and they are never cached, so
            // they are re-parsed on each call. This is why a [newConversation] id stays out of the
            // list until [append] writes to it.
            if (first == null) return@mapNotNull null
            // A missing file reports an mtime of 0. Creating or removing the title therefore
            // changes the key as well.
            val titleModified = titleFile(id).lastModified()
            val title = if (cached != null && cached.titleModified == titleModified) {
                cached.title
            } else {
                title(id)
            }
            // Same staleness argument as the title and page-origin: pin/unpin rewrites the marker
            // file, so its mtime is part of the key rather than re-read per list.
            val pinModified = pinFile(id).lastModified()
            val pinned = if (cached != null && cached.pinModified == pinModified) {
                cached.pinnedAt
            } else {
                pinnedAt(id)
            }
            // The page origin can change between turns without touching the transcript, so its
            // mtime is part of the key rather than re-read per list.
            val pageModified = pageFile(id).lastModified()
            val pageOrigin = if (cached != null && cached.pageModified == pageModified) {
                cached.pageOrigin
            } else {
                pageOrigin(id)
            }
            // Keyed by the file stem, which is the [safe] form of the id.
            summaryCache[id] = CachedSummary(
                lastModified, first, title, titleModified, pinned, pinModified, pageOrigin, pageModified,
            )
            // A stored title wins, and the first question is shown only when there is none.
            ConversationSummary(
                id = id,
                title = title ?: first,
                lastModified = lastModified,
                pinnedAt = pinned,
                pageOrigin = pageOrigin,
            )
        }.also { summaries ->
            // Only ids still on disk survive: a deleted conversation otherwise leaves an entry behind
            // for the life of the process, and reloading an id this run already saw would hand back a
            // summary read before the delete.
            summaryCache.keys.retainAll(live)
        }
    }

    /**
     * The stored title of a conversation, or null when it has none.
     * Written next to the transcript so no JSON format changes.
     */
    @Synchronized
    fun title(conversationId: String): String? =
        runCatching { titleFile(conversationId).takeIf { it.isFile }?.readText()?.trim() }
            .getOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * Set a title only if the conversation has none yet. The existence check and the write are one
     * step under the store lock, so a [rename] that lands meanwhile is not clobbered. Returns `true`
     * if it wrote, `false` if a title was already there (title left intact).
     */
    @Synchronized
    fun setTitle(conversationId: String, title: String): Boolean {
        // A title that is blank after trimming counts as no title, so it can be replaced here.
        if (title(conversationId) != null) return false
        return writeTitle(conversationId, title)
    }

    /** Set (or replace) a title unconditionally. Returns whether the write landed. */
    @Synchronized
    fun rename(conversationId: String, title: String): Boolean = writeTitle(conversationId, title)

    private fun writeTitle(conversationId: String, title: String): Boolean {
        val clean = title.trim()
        // Never for a gone conversation: the write would recreate a file nothing will ever prune.
        if (clean.isEmpty() || safe(conversationId) in deleted) return false
        dir.mkdirs()
        // [list] caches under the file stem, which is safe(id), while callers may pass the raw id.
        // Both keys are removed so neither spelling can serve a stale row.
        summaryCache.remove(conversationId); summaryCache.remove(safe(conversationId)) // [list] would otherwise show the old name
        return runCatching { titleFile(conversationId).writeText(clean) }.isSuccess
            .also { if (it) _changes.tryEmit(conversationId) } // tell listeners the row changed
    }

    /**
     * When a conversation was pinned, or null when it isn't. Stored as a separate `.pin` file
     * holding the time, so a conversation without that file is simply not pinned.
     */
    @Synchronized
    fun pinnedAt(conversationId: String): Long? =
        runCatching { pinFile(conversationId).takeIf { it.isFile }?.readText()?.trim() }
            .getOrNull()?.toLongOrNull()

    /** Pin or unpin; returns whether the flag now matches [pinned]. */
    @Synchronized
    fun setPinned(conversationId: String, pinned: Boolean, at: Long = System.currentTimeMillis()): Boolean {
        // Never for a gone conversation, as in [writeTitle].
        if (safe(conversationId) in deleted) return false
        summaryCache.remove(conversationId); summaryCache.remove(safe(conversationId)) // [list] would otherwise show the old state
        val file = pinFile(conversationId)
        return if (pinned) {
            dir.mkdirs()
            // Stored as decimal milliseconds text, which [pinnedAt] parses back.
            runCatching { file.writeText(at.toString()) }.isSuccess
        } else {
            // Unpinning an already unpinned conversation still counts as success and emits a
            // change.
            !file.exists() || file.delete()
        }.also { if (it) _changes.tryEmit(conversationId) } // tell listeners the row changed
    }

    /**
     * The page a conversation was bound to, if any.
     * Written next to the transcript so no JSON format changes.
     */
    @Synchronized
    fun pageOrigin(conversationId: String): PageOrigin? = runCatching {
        val text = pageFile(conversationId).takeIf { it.isFile }?.readText()
        // Text that is not a JSON object, or that fails to parse, gives null. url and host are
        // required, and title falls back to "".
        val obj = text?.let { Json.parseToJsonElement(it) } as? JsonObject
        val url = obj?.str("url"); val host = obj?.str("host")
        if (obj == null || url == null || host == null) null
        else PageOrigin(url = url, host = host, title = obj.str("title") ?: "")
    }.getOrNull()

    /** Bind (or re-bind) the conversation to a page -- one slot per conversation. */
    @Synchronized
    fun setPageOrigin(conversationId: String, origin: PageOrigin): Boolean {
        // Never for a gone conversation, as in [writeTitle] and [setPinned].
        if (safe(conversationId) in deleted) return false
        dir.mkdirs()
        summaryCache.remove(conversationId); summaryCache.remove(safe(conversationId)) // [list] would otherwise miss the new binding
        val payload = buildJsonObject {
            put("url", origin.url); put("host", origin.host); put("title", origin.title)
        }
        return runCatching { pageFile(conversationId).writeText(payload.toString()) }.isSuccess
            .also { if (it) _changes.tryEmit(conversationId) } // tell listeners the row changed
    }

    /** Forget a conversation outright (file, title, marker and page binding alike). */
    @Synchronized
    fun delete(conversationId: String) {
        val key = safe(conversationId)
        // Remember it BEFORE touching the disk: from this point a stale writer has nothing to land
        // into, so however late it runs it cannot undo the delete below.
        deleted.add(key)
        summaryCache.remove(conversationId); summaryCache.remove(key) // The row is gone -- a stale entry must not outlive it and come back.
        // [append] leaves a `.corrupt-*` copy beside a file it could not parse; those siblings go too.
        val stem = file(conversationId).name
        // The prefix match also removes this id's "<id>.json.corrupt-<millis>" and "<id>.json.tmp"
        // siblings. The title, pin and page files are named "<id>.title" and so on, which do not
        // start with "<id>.json.", so they are matched by name.
        dir.listFiles { f ->
            f.isFile && (
                f.name == stem ||
                    f.name.startsWith("$stem.") ||
                    f.name == titleFile(conversationId).name ||
                    f.name == pinFile(conversationId).name ||
                    f.name == pageFile(conversationId).name
            )
        }?.forEach { it.delete() }
        // The store lock is reentrant, so calling the synchronized [setCurrent] from here does not
        // deadlock.
        if (_current.value == CurrentChat.Open(key)) setCurrent(null)
        // Both flows use DROP_OLDEST with a buffer, so tryEmit never suspends and never fails.
        _changes.tryEmit(conversationId)
        _deletions.tryEmit(conversationId)
    }

    @Synchronized
    fun turns(conversationId: String): List<Turn> = records(conversationId).map { it.first }

    /** Full records (turn + attached files) of a conversation, read under one lock. */
    @Synchronized
    fun records(conversationId: String): List<Pair<Turn, List<SharedFile>>> {
        val f = file(conversationId)
        // A missing file and a corrupt one both read as no turns here. Only [read] itself tells
        // them apart.
        if (!f.isFile) return emptyList()
        return read(f) ?: emptyList()
    }

    /** The whole conversation file, or null if it is corrupt — so callers can tell "unreadable" from "one turn failed to decode". */
    private fun read(f: File): List<Pair<Turn, List<SharedFile>>>? {
        // Only parse failures are caught, so an I/O error from readText reaches the caller. A top
        // level that parses but is not an array also yields null and counts as corrupt.
        return try {
            // Rebuilt from fixed fields, so every stored value comes back out exactly as written.
            (Json.parseToJsonElement(f.readText()) as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // A turn without userText or status is dropped, while the rest of the file still
                // loads.
                val userText = o.str("userText") ?: return@mapNotNull null
                // A missing outcome reads back as "" rather than dropping the row.
                val turn = Turn(
                    userText = userText,
                    outcome = o.str("outcome") ?: "",
                    status = o.str("status") ?: return@mapNotNull null,
                    note = o.str("note"),
                    runId = o.str("runId"),
                    memoryNotes = o.objects("memoryNotes").mapNotNull { m ->
                        val kind = NoteKind.entries.find { k -> k.name == m.str("kind") }
                        val id = m.str("memoryId")
                        if (kind != null && id != null) {
                            MemoryNote(kind, id, m.str("undoToken"), m.str("pendingId"))
                        } else {
                            null // unknown kind or missing id: skip just this note, not the whole turn
                        }
                    },
                    usedMemory = o.primitives("usedMemory").filterNotNull(),
                    skillNotes = o.objects("skillNotes").map { m ->
                        SkillNote(m.str("text").orEmpty(), m.str("draftId"), m.str("suspended"))
                    },
                    unconfirmed = o.primitives("unconfirmed").filterNotNull(),
                    result = o.str("result"),
                    steers = o.primitives("steers").filterNotNull(),
                    interruptedReplies = o.primitives("interruptedReplies").map { it ?: "" },
                    finishedReplies = o.primitives("finishedReplies").map { it ?: "" },
                    groups = o.primitives("groups").filterNotNull(),
                    keptPage = o.str("keptPage"),
                    keptPageClosed = o.str("keptPageClosed"),
                )
                // A file entry without name, savedAs or uri is dropped, and the turn itself is
                // kept.
                val files = (o["files"] as? JsonArray)?.mapNotNull(::fileOf) ?: emptyList()
                turn to files
            }
        } catch (e: SerializationException) {
            null
        }
    }
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.primitives(k: String) =
        (this[k] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
    private fun JsonObject.objects(k: String) =
        (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

    private fun fileOf(e: JsonElement): SharedFile? {
        val o = e as? JsonObject ?: return null
        return SharedFile(
            name = o.str("name") ?: return null,
            size = o.str("size")?.toLongOrNull() ?: 0,
            savedAs = o.str("savedAs") ?: return null,
            uri = o.str("uri") ?: return null,
        )
    }

    /** Record a finished turn and the files it brought, writing the whole conversation file. */
    fun append(conversationId: String, turn: Turn, files: List<SharedFile> = emptyList()) {
        // One lock around the read-modify-write, so two turns appended at the same moment both survive.
        synchronized(this) {
            // Saving to this conversation makes it live again, even if it was deleted earlier.
            deleted.remove(safe(conversationId))
            val file = file(conversationId)
            val existing = if (file.isFile) read(file) else emptyList()
            // A corrupt file is renamed aside, and the rewrite then holds only this turn. For
            // example, an unparseable file with five turns becomes "<id>.json.corrupt-<millis>",
            // and the new "<id>.json" has one turn.
            if (existing == null) {
                // Unreadable — keep it for diagnosis, and still record this turn rather than dropping it.
                file.renameTo(File(dir, "${file.name}.corrupt-${System.currentTimeMillis()}"))
            }
            write(conversationId, existing.orEmpty() + (turn to files))
        }
    }

    /**
     * Rewrite the ONE turn keyed by [runId], through [transform]. Nothing is written when no turn
     * carries that run id, so bookkeeping lives on the existing turn or nowhere.
     */
    @Synchronized
    fun updateTurn(conversationId: String, runId: String, transform: (Turn) -> Turn) {
        val file = file(conversationId)
        if (!file.isFile) return
        // Unlike [append], a corrupt file is left untouched here, and no turn is rewritten.
        val turns = read(file) ?: return
        // Every turn that carries this run id goes through [transform], not just the first.
        if (turns.none { it.first.runId == runId }) return
        write(
            conversationId,
            turns.map { (turn, files) -> (if (turn.runId == runId) transform(turn) else turn) to files },
        )
    }

    /**
     * Delete the given memory ids (all of them when null) from EVERY conversation, in one store-lock pass.
     *
     * Forgetting a fact has to make it unquotable everywhere, not just from the one turn being
     * reverted -- otherwise the agent can still cite it from any other conversation.
     */
    @Synchronized
    fun stripMemory(ids: Set<String>?) {
        // Unreadable files are skipped and left as they are.
        dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.forEach { file ->
            val turns = read(file) ?: return@forEach
            val cleaned = turns.map { (turn, files) ->
                turn.copy(
                    memoryNotes = turn.memoryNotes.filterNot { ids == null || it.memoryId in ids },
                    usedMemory = turn.usedMemory.filterNot { ids == null || it in ids },
                ) to files
            }
            // Rewrites only files that actually changed. A rewrite would bump the mtime and move
            // an untouched conversation to the top of [list]. The id comes from the file name,
            // which is already in [safe] form.
            if (cleaned != turns) write(file.name.removeSuffix(".json"), cleaned)
        }
    }

    private fun write(conversationId: String, all: List<Pair<Turn, List<SharedFile>>>) {
        summaryCache.remove(conversationId); summaryCache.remove(safe(conversationId)) // Title/first-question were captured from the now-replaced content.
        dir.mkdirs()
        val json = JsonArray(all.map { (t, files) ->
            buildJsonObject {
                put("userText", t.userText); put("outcome", t.outcome); put("status", t.status)
                t.note?.let { put("note", it) }
                t.runId?.let { put("runId", it) }
                // Skipped when null: files written before this field existed must keep reading back.
                t.result?.let { put("result", it) }
                // Each optional field is written only when present, mirroring [result] above: the
                // single reader ([read]) therefore treats an absent field as the same as a null one,
                // so a value can never be stored in two spellings depending on which reader ran.
                if (t.memoryNotes.isNotEmpty()) put("memoryNotes", JsonArray(t.memoryNotes.map { n ->
                    buildJsonObject {
                        put("kind", n.kind.name); put("memoryId", n.memoryId)
                        n.undoToken?.let { put("undoToken", it) }
                        n.pendingId?.let { put("pendingId", it) }
                    }
                }))
                if (t.usedMemory.isNotEmpty()) put("usedMemory", JsonArray(t.usedMemory.map { JsonPrimitive(it) }))
                if (t.unconfirmed.isNotEmpty()) put("unconfirmed", JsonArray(t.unconfirmed.map { JsonPrimitive(it) }))
                if (t.steers.isNotEmpty()) put("steers", JsonArray(t.steers.map { JsonPrimitive(it) }))
                // All-empty cells are omitted, so ["", ""] reads back as an empty list. The list
                // length survives only when at least one cell has text.
                if (t.interruptedReplies.any { it.isNotEmpty() }) put("interruptedReplies", JsonArray(t.interruptedReplies.map { JsonPrimitive(it) }))
                // Skipped when every cell is "" — a clean single-run turn writes nothing, so history
                // saved before this existed reads back identically and old files stay valid.
                if (t.finishedReplies.any { it.isNotEmpty() }) put("finishedReplies", JsonArray(t.finishedReplies.map { JsonPrimitive(it) }))
                if (t.groups.isNotEmpty()) put("groups", JsonArray(t.groups.map { JsonPrimitive(it) }))
                t.keptPage?.let { put("keptPage", it) }
                t.keptPageClosed?.let { put("keptPageClosed", it) }
                if (t.skillNotes.isNotEmpty()) put("skillNotes", JsonArray(t.skillNotes.map { s ->
                    buildJsonObject {
                        put("text", s.text)
                        s.draftId?.let { put("draftId", it) }
                        s.suspended?.let { put("suspended", it) }
                    }
                }))
                if (files.isNotEmpty()) put("files", JsonArray(files.map { f ->
                    buildJsonObject {
                        put("name", f.name); put("size", f.size)
                        put("savedAs", f.savedAs); put("uri", f.uri)
                    }
                }))
            }
        })
        // Write to a temp file and rename: a crash mid-write must not leave a half-written conversation.
        val tmp = File(dir, "${file(conversationId).name}.tmp")
        // An I/O failure here propagates to the caller before anything is emitted.
        tmp.writeText(json.toString())
        // The rename replaces the existing file in one step. The direct write is used only if the
        // rename fails.
        if (!tmp.renameTo(file(conversationId))) {
            file(conversationId).writeText(json.toString())
            tmp.delete()
        }
        // Emitted only once the new content is in place, so a collector re-reading the file sees
        // it.
        _changes.tryEmit(conversationId)
    }

    private fun file(id: String) = File(dir, "${safe(id)}.json")
    private fun titleFile(id: String) = File(dir, "${safe(id)}.title")
    private fun pinFile(id: String) = File(dir, "${safe(id)}.pin")
    private fun pageFile(id: String) = File(dir, "${safe(id)}.page")

    /** Ids double as file names, so keep only the UUID's own characters. */
    private fun safe(id: String) = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }

    companion object {
        private const val CURRENT_FRESH = "fresh"

        /**
         * Requires the application object to be a [HanaApp], and the cast fails otherwise.
         */
        fun shared(context: Context) = (context.applicationContext as HanaApp).conversations
    }
}
