package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role

/**
 * Builds the context blocks the loop puts in front of the model besides the human's words:
 * earlier turns, memory, knowledge, the skills index, channel and user-screen facts, runtime
 * state and Hana's own notices. Each block is a user-role message authored by Hana, wrapped in an
 * envelope that names its [ContextKind], its source and its trust, so compaction can tell it
 * from the human's words and put pinned blocks back.
 */
class ContextBuilder {
    /** A notice from Hana (a nudge, a replay headline ...). */
    fun notice(source: String, text: String): Message = block(ContextKind.Notice, source, text)

    /** A context block of [kind]. */
    fun block(kind: ContextKind, source: String, text: String): Message =
        Message(Role.User, listOf(Part.Text(envelope(kind, source, text))), Author.Hana)

    /** The human's message with the run's current state appended as its own part. */
    fun withRuntimeState(message: Message, state: String): Message =
        message.copy(parts = message.parts + Part.Text(envelope(ContextKind.RuntimeState, RUNTIME_SOURCE, state)))

    companion object {
        private const val RUNTIME_SOURCE = "runtime"
        private val HEAD = Regex("""^<context kind="([a-z_]+)" source="([^"]*)" trust="[A-Za-z]+">\n""")

        /** The envelope text of one block. */
        fun envelope(kind: ContextKind, source: String, text: String): String =
            "<context kind=\"${kind.wire}\" source=\"${source.replace("\"", "'")}\" trust=\"${kind.trust.name}\">\n$text\n</context>"

        /** The kind of a context block, or null for anything else (the human's words, tool turns ...). */
        fun kindOf(message: Message): ContextKind? {
            if (message.author != Author.Hana || message.role != Role.User) return null
            val text = (message.parts.firstOrNull() as? Part.Text)?.text ?: return null
            return HEAD.find(text)?.groupValues?.get(1)?.let(ContextKind::ofWire)
        }

        /** The source named in a context block's envelope ("" when there is none). */
        fun sourceOf(message: Message): String {
            val text = (message.parts.firstOrNull() as? Part.Text)?.text ?: return ""
            return HEAD.find(text)?.groupValues?.get(2) ?: ""
        }

        /** [message] without its runtime-state parts; the same instance when it has none. */
        fun withoutRuntimeState(message: Message): Message {
            val kept = message.parts.filterNot { p ->
                p is Part.Text && HEAD.find(p.text)?.groupValues?.get(1) == ContextKind.RuntimeState.wire
            }
            return if (kept.size == message.parts.size) message else message.copy(parts = kept)
        }
    }
}
