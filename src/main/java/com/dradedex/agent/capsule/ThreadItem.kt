/*
 * Models the entries of a conversation thread as a closed set of three kinds, each with a key;
 * Answer also records whether its text is still streaming or was cut.
 */
package com.dradedex.agent.capsule

sealed interface ThreadItem {
    val key: String

    data class User(
        override val key: String,
        val text: String,
        val note: String? = null,
    ) : ThreadItem

    data class Answer(
        override val key: String,
        val text: String,
        val streaming: Boolean = false,
        val cut: Boolean = false,
    ) : ThreadItem

    data class Note(
        override val key: String,
        val text: String,
        val kind: CapsuleKind,
    ) : ThreadItem
}
