package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role

/**
 * Puts back originals that compaction dropped: user messages and pinned context, matched by
 * per-key counts so that duplicates are counted one by one.
 */
internal object ContextRecovery {
    fun ensure(full: List<Message>, compressed: List<Message>): List<Message> {
        val remaining = compressed.filter { it.author == Author.User }
            .groupingBy(::userKey).eachCount().toMutableMap()
        // Budgets match by source, not just kind, so a compressed rule must not consume
        // the budget of an unrelated original of the same kind.
        val ruleBudget = compressed.mapNotNull(::ruleKey).groupingBy { it }.eachCount().toMutableMap()
        val missing = full.indices.filter { index ->
            val msg = full[index]
            // Messages that are neither user-authored nor pinned are never restored.
            if (msg.author == Author.User) !remaining.take(userKey(msg))
            else ruleKey(msg)?.let { !ruleBudget.take(it) } ?: false
        }
        // When nothing is missing, the compressed list itself is returned.
        if (missing.isEmpty()) return compressed
        val originIndexes = origins(full, compressed)
        val recovered = compressed.toMutableList()
        val recoveredOrigins = originIndexes.toMutableList()
        missing.forEach { origin ->
            val index = recoveredOrigins.indexOfFirst { it != null && it > origin }
                .takeIf { it >= 0 } ?: recovered.size
            // Never insert between a tool call and its results.
            var at = index
            while (at < recovered.size && recovered[at].role == Role.Tool) at++
            recovered.add(at, ContextBuilder.withoutRuntimeState(full[origin]))
            // Origins stay parallel to recovered, so later inserts, taken in ascending origin
            // order, land after this one.
            recoveredOrigins.add(at, origin)
        }
        return recovered
    }

    // Decrement a per-key budget; true when a matching survivor was still available.
    private fun <K> MutableMap<K, Int>.take(key: K): Boolean {
        val left = getOrDefault(key, 0)
        if (left > 0) put(key, left - 1)
        return left > 0
    }

    // Runtime state is metadata, not part of a message's identity: key on the message
    // without it, so the same text matches whether or not state was attached.
    private fun userKey(m: Message) = ContextBuilder.withoutRuntimeState(m)

    // The compaction source a pinned message maps back to, for per-rule recovery.
    private fun ruleKey(message: Message): Pair<ContextKind, String>? {
        val kind = ContextBuilder.kindOf(message)?.takeIf { it.pinned } ?: return null
        return kind to ContextBuilder.sourceOf(message)
    }

    // Map each compressed message to the original index that produced it: tool turns by
    // call id, everything else by structural equality in order.
    private fun origins(full: List<Message>, compressed: List<Message>): List<Int?> {
        val byCall = HashMap<String, Int>()
        // Index all originals, not just survivors: a compressed duplicate whose own twin
        // was the dropped original must still find that original, else it maps to null
        // and an earlier drop could be inserted after it, breaking transcript order.
        val byText = HashMap<Message, ArrayDeque<Int>>()
        for ((index, msg) in full.withIndex()) {
            // putIfAbsent keeps the first message naming an id, so a result maps to the index of
            // its call when the call comes earlier.
            for (id in msg.ids()) byCall.putIfAbsent(id, index)
            byText.getOrPut(userKey(msg)) { ArrayDeque() }.addLast(index)
        }
        return compressed.map { msg ->
            msg.ids().firstNotNullOfOrNull { byCall[it] }
                ?: byText[userKey(msg)]?.removeFirstOrNull()
        }
    }

    private fun Message.ids(): List<String> = parts.mapNotNull {
        when (it) {
            is Part.ToolCall -> it.id
            is Part.ToolResult -> it.callId
            else -> null
        }
    }
}
