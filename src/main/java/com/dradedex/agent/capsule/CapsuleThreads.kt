package com.dradedex.agent.capsule

import com.dradedex.agent.core.record.RunEvent

/** Builds the chat card's thread from the stored turns and the runs still live. */
object CapsuleThreads {

    /** The live rows of [conversationId] whose run is not yet stored as a turn (oldest first). */
    fun liveTail(runs: List<CardRun>, conversationId: String, recorded: Set<String>): List<CardRun> =
        runs.filter { it.run.conversationId == conversationId && (it.run.runId == null || it.run.runId !in recorded) }
            .reversed()

    /** The apps a run visited, in order, each once, by their labels. */
    fun places(activities: List<RunEvent.Activity>, label: (String) -> String): List<String> =
        activities.mapNotNull { a -> a.target?.takeIf { it.contains('.') && !it.contains('/') && !it.contains(' ') } }
            .distinct()
            .map(label)

    /**
     * The newest [shown] past turns, then the live rows: each turn is the user's words (with the
     * places its run went) and the reply, or a note when it did not finish. A live run that
     * ended while its conversation is being summarized shows its reply as still streaming.
     */
    fun build(
        past: List<PastTurn>,
        shown: Int,
        live: List<CardRun>,
        summarizing: Set<String>,
        placesOf: (CardRun) -> List<String>,
    ): ChatThread {
        val items = ArrayList<ThreadItem>()
        val first = (past.size - shown).coerceAtLeast(0)
        past.drop(first).forEachIndexed { i, p ->
            val n = first + i
            val t = p.turn
            items += ThreadItem.User("u$n", t.userText, p.places.joinToString(" · ").ifEmpty { null })
            when (t.status) {
                "failed" -> items += ThreadItem.Note("n$n", t.outcome, CapsuleKind.Failed)
                "stopped" -> items += ThreadItem.Note("n$n", t.outcome, CapsuleKind.Cancelled)
                else -> if (t.outcome.isNotBlank()) items += ThreadItem.Answer("a$n", t.outcome)
            }
        }
        for (r in live) {
            val k = r.run.key
            items += ThreadItem.User("lu$k", r.run.goal, placesOf(r).joinToString(" · ").ifEmpty { null })
            val s = r.run.state
            if (s is com.dradedex.agent.core.agent.TaskState.Succeeded) {
                items += ThreadItem.Answer("la$k", s.answer, streaming = r.run.conversationId in summarizing)
            } else {
                items += ThreadItem.Note("ln$k", r.text, r.kind)
            }
        }
        return ChatThread(items, more = first > 0)
    }
}
