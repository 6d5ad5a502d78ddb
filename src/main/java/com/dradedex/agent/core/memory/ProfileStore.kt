package com.dradedex.agent.core.memory

import kotlinx.serialization.Serializable

/** One sentence of the user's profile. */
@Serializable
data class ProfileEntry(val id: String, val text: String)

/** Where profile entries are kept; I/O is synchronous. */
interface ProfileBackend {
    fun read(): List<ProfileEntry>
    fun write(entries: List<ProfileEntry>)
}

/** The outcome of one profile edit. */
sealed interface ProfileChange {
    /** The edit was saved; [entry] is the added or changed entry (null after a delete). */
    data class Applied(val entry: ProfileEntry?) : ProfileChange
    /** The edit was refused for [code]; [existing] are the entries as they stand. */
    data class Rejected(val code: String, val existing: List<ProfileEntry>) : ProfileChange
}

/**
 * The user's profile: short sentences, edited one at a time. Replace and delete name their entry
 * by a [match] that must occur in exactly one entry.
 */
open class ProfileStore(
    private val backend: ProfileBackend,
    private val idGen: () -> String,
) {
    @Synchronized
    fun entries(): List<ProfileEntry> = backend.read()

    @Synchronized
    fun add(text: String): ProfileChange {
        val all = backend.read()
        val t = text.trim()
        if (all.any { it.text == t }) return ProfileChange.Rejected("duplicate", all)
        if (all.size >= MAX_ENTRIES) return ProfileChange.Rejected("profile_full", all)
        val entry = ProfileEntry(idGen(), t)
        backend.write(all + entry)
        return ProfileChange.Applied(entry)
    }

    @Synchronized
    fun replace(match: String, text: String): ProfileChange {
        val all = backend.read()
        val target = single(all, match) ?: return rejected(all, match)
        val changed = target.copy(text = target.text.replace(match, text.trim()))
        backend.write(all.map { if (it.id == target.id) changed else it })
        return ProfileChange.Applied(changed)
    }

    @Synchronized
    fun delete(match: String): ProfileChange {
        val all = backend.read()
        val target = single(all, match) ?: return rejected(all, match)
        backend.write(all.filter { it.id != target.id })
        return ProfileChange.Applied(null)
    }

    private fun single(all: List<ProfileEntry>, match: String): ProfileEntry? =
        all.filter { match in it.text }.singleOrNull()

    private fun rejected(all: List<ProfileEntry>, match: String): ProfileChange.Rejected =
        ProfileChange.Rejected(if (all.none { match in it.text }) "no_match" else "ambiguous_match", all)

    companion object {
        /** The most sentences a profile holds. */
        const val MAX_ENTRIES = 40
    }
}
