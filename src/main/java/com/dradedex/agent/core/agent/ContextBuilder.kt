package com.dradedex.agent.core.agent

import com.dradedex.agent.core.knowledge.AppTipsStore
import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.core.knowledge.GuideView
import com.dradedex.agent.core.knowledge.KNOWLEDGE_KINDS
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
class ContextBuilder(private val budget: ContextBudget = ContextBudget()) {
    /** A notice from Hana (a nudge, a replay headline ...). */
    fun notice(source: String, text: String): Message = block(ContextKind.Notice, source, text)

    /** A context block of [kind]. */
    fun block(kind: ContextKind, source: String, text: String): Message =
        Message(Role.User, listOf(Part.Text(envelope(kind, source, text))), Author.Hana)

    /**
     * The knowledge blocks for [lookups] ([NoticePolicy.knowledgeAfter]) that [history] lacks: the
     * app or site guide of [catalog] (read with [note]) and an app's tips, clipped; one per app or
     * site, at most [ContextBudget.maxKnowledge] in all.
     */
    fun knowledge(lookups: List<KnowledgeLookup>, catalog: GuideCatalog?, note: String, history: List<Message>): List<Message> {
        val given = history.filter { kindOf(it)?.layer == ContextLayer.Knowledge }.mapTo(mutableSetOf(), ::sourceOf)
        return lookups.mapNotNull { l ->
            val guide = catalog?.items?.firstOrNull { g ->
                when (l) {
                    is KnowledgeLookup.App -> g.kind == "app" && l.pkg in g.places
                    is KnowledgeLookup.Site -> g.kind == "site" && g.places.any { l.host == it || l.host.endsWith(".$it") }
                }
            }
            val text = guide?.let { (catalog.view(GuideRecommender.id(it), null, note, KNOWLEDGE_KINDS) as? GuideView.Found)?.content }
            val tips = (l as? KnowledgeLookup.App)?.let { AppTipsStore.getTips(it.pkg) }.orEmpty().joinToString("\n") { "- $it" }
            val source = guide?.let(GuideRecommender::id) ?: if (l is KnowledgeLookup.App) l.pkg else (l as KnowledgeLookup.Site).host
            if (text == null && tips.isEmpty() || source in given || given.size >= budget.maxKnowledge) return@mapNotNull null
            given += source
            val kind = if (l is KnowledgeLookup.App) ContextKind.AppKnowledge else ContextKind.SiteKnowledge
            block(kind, source, clipKnowledge(listOfNotNull(text, tips.ifEmpty { null }).joinToString("\n\n")))
        }
    }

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
