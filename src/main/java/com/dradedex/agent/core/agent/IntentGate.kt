package com.dradedex.agent.core.agent

import com.dradedex.agent.core.edge.EdgeDecisionPort
import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.prompt.Prompts
import java.util.concurrent.CancellationException

/**
 * A cheap pre-pass run BEFORE any screen is touched: what is the user actually asking? Three
 * answers, each with a different cost.
 *
 *  - [Intent.Discuss]: a conversation. Open nothing; just talk.
 *  - [Intent.Read]: they want some SAVED KNOWLEDGE ("what gifts did I say my mom likes?"). Retrieve, don't navigate.
 *  - [Intent.Act]: they want something DONE in the world. The expensive turn loop.
 *
 * Any doubt, unparseable answer, or error resolves to null, leaving the decision to the caller.
 */
class IntentGate(
    private val judge: ChatModel? = null,
    private val fallback: ChatModel? = null,
    private val edgePort: EdgeDecisionPort = EdgeDecisionPort.NONE,
) {
    /** The classified intent, or null when no classifier gave a usable answer. */
    suspend fun assess(task: String, priorTurns: List<Turn>): Intent? {
        // At most three prior turns, capped at 800. With no usable context, recentText is empty.
        val recent = Conversation.context(priorTurns, maxTurns = 3, maxTokens = 800)
        val recentText = recent?.parts?.filterIsInstance<Part.Text>()?.joinToString("\n") { it.text } ?: ""
        // Fast path: classify on-device; if that yields no label, fall back to the models.
        if (edgePort.isReady) {
            // A null label is not final; the models below are still asked.
            val label = edgePort.classifyIntent(task = task, recentContextSummary = recentText, confidenceThreshold = 0.85f)
            if (label != null) return label
        }
        val prompt = buildString {
            // A blank line separates context from the current message. Without context the prompt
            // starts with the message header.
            if (recentText.isNotEmpty()) append(recentText).append("\n\n")
            append("The user's current message:\n").append(task)
        }
        // No tools: the judge answers with a single word; the fallback is tried when the judge fails.
        val messages = listOf(Message(Role.User, listOf(Part.Text(prompt)), Author.User))
        // The judge goes first, then the fallback, and absent ones are skipped. An unparseable
        // reply or a failure moves on to the next. Cancellation is rethrown so the coroutine still
        // stops.
        for (classifier in listOfNotNull(judge, fallback)) try {
            val reply = classifier.complete(Prompts.role("intent_gate"), messages, emptyList())
            // Text parts are joined with no separator before parsing.
            parse(reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text })?.let { return it }
        } catch (ce: CancellationException) { throw ce }
        catch (e: Exception) {
            // try the next classifier
        }
        // Reached when neither classifier exists, both fail, or neither reply parses.
        return null
    }

    enum class Intent { Discuss, Read, Act }

    companion object {
        fun parse(raw: String): Intent? {
            // One backtick at each end, surrounding whitespace and case are ignored, so "`act`"
            // gives Act. "ACT." or a sentence gives null.
            val word = raw.trim().removePrefix("`").removeSuffix("`").trim().uppercase()
            return when (word) {
                "DISCUSS" -> Intent.Discuss
                "READ" -> Intent.Read
                "ACT" -> Intent.Act
                else -> null
            }
        }
    }
}
