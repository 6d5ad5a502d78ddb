package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role

object Conversation {
    /**
     * Sentinel outcome of a cancelled turn that said nothing else; stopSummary treats it as empty.
     */
    const val CANCELLED_OUTCOME = "已取消"
    const val HEADER =
        "Earlier turns of this conversation (for reference; what you read this time shows the current state):"

    // What a cancelled turn said before it stopped, or null when it said nothing beyond
    // the cancel sentinel.
    fun stopSummary(t: Turn): String? =
        t.outcome.trim().takeIf { t.status == "cancelled" && it.isNotEmpty() && it != CANCELLED_OUTCOME }

    // A synthetic user message recapping the most recent task turns, kept within a
    // token budget.
    fun context(turns: List<Turn>, maxTurns: Int = 5, maxTokens: Int = 2_500): Message? {
        // A zero or negative maxTurns yields no turns and so null.
        val capped = turns.takeLast(maxTurns.coerceAtLeast(0))
        if (capped.isEmpty()) return null
        // Tokens are the real budget; a turn count alone can admit several long lines.
        var recent = capped
        while (recent.size > 1 &&
            TokenEstimate.of("$HEADER\n${render(recent, Int.MAX_VALUE)}") > maxTokens
        ) recent = recent.drop(1) // the last turn always survives
        var text = render(recent, Int.MAX_VALUE)
        // The floor of 20 keeps the clip budget positive even when the header alone exceeds
        // maxTokens.
        val budget = (maxTokens - TokenEstimate.of("$HEADER\n")).coerceAtLeast(20)
        if (TokenEstimate.of("$HEADER\n$text") > maxTokens) {
            // Each field is held to a third of the budget; if many turns still overflow, the whole
            // text is clipped.
            text = render(recent, budget / 3)                        // shrink fields first,
            if (TokenEstimate.of("$HEADER\n$text") > maxTokens)      // then a hard clip
                text = TokenEstimate.clip(text, budget, "…")
        }
        // Sent with the user role but authored by Hana, so ContextRecovery does not treat it as a
        // user message.
        return Message(Role.User, listOf(Part.Text("$HEADER\n$text")), Author.Hana)
    }

    /**
     * Numbered from 1, oldest first, in the order the turns were given.
     */
    private fun render(list: List<Turn>, limit: Int): String =
        list.mapIndexed { i, t -> line(i + 1, t, limit) }.joinToString("\n")

    private fun line(n: Int, t: Turn, limit: Int): String {
        // A partial or not-possible result overrides the plain success wording, including for
        // unverified turns.
        val done = t.status == "succeeded" || t.status == "unverified"
        val verdict = when {
            done && t.result == RunOutcome.Partial.wire -> "only partly done: ${clip(t.outcome, limit)}"
            done && t.result == RunOutcome.NotPossible.wire -> "not done: ${clip(t.outcome, limit)}"
            t.status == "succeeded" -> "result: ${clip(t.outcome, limit)}"
            t.status == "unverified" -> "result (could not be verified): ${clip(t.outcome, limit)}"
            t.status == "cancelled" -> stopSummary(t)?.let {
                "the user stopped this task partway; before the stop: ${clip(it, limit)}"
            } ?: "the user cancelled this task"
            else -> "not finished, reason: ${clip(t.outcome, limit)}"
        }
        // The turn may have left a page running; say so, and say when that page has
        // since been closed.
        val kept = t.keptPage?.let { page ->
            if (t.keptPageClosed != null) "; Hana kept the page on $page running after it, and that page has since been closed"
            else "; after it Hana kept the page on $page running in the background"
        }.orEmpty()
        return "$n. The user said: ${clip(t.userText, limit)}; $verdict$kept"
    }

    /**
     * Int.MAX_VALUE means no limit and skips the token estimate.
     */
    private fun clip(text: String, max: Int): String =
        if (max == Int.MAX_VALUE || TokenEstimate.of(text) <= max) text
        else TokenEstimate.clip(text, max, "…")
}
