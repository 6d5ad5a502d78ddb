/*
 * Builds a short user-facing message for one memory change, with the wording chosen by the note's
 * kind.
 */
package com.dradedex.agent.core.memory

/** 一次记忆变更的提示。 */
data class MemoryNote(val kind: NoteKind, val memoryId: String, val undoToken: String?, val pendingId: String?) {
    /** [item] 为 null 时按已删除的记忆处理。 */
    fun text(item: MemoryItem?): String {
        val content = item?.content ?: DELETED
        return when (kind) {
            NoteKind.added -> "记住了:$content"
            // The original text is appended only when the item exists and has a non-null replaces
            // value.
            NoteKind.updated -> "更新了:$content" + (item?.replaces?.let { "(原来:$it)" } ?: "")
            NoteKind.forgot -> if (item != null) "忘掉了:$content" else "忘掉了一条记忆"
            NoteKind.pending -> "要我以后都这样做吗?$content"
        }
    }

    companion object {
        const val DELETED = "一条已删除的记忆"
    }
}
