package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.ToolSpec
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.Verb

/**
 * The policy function the turn loop consults at its decision points -- one input (a
 * [TurnSnapshot] or the relevant turn facts), one output (Notice? or a tool list). It READS the
 * loop's state and nothing writes it back: the nudges it produces come back as Notices.
 */
object TurnPolicy {

    /** Steps elapsed at which a progress check fires, as fractions of maxSteps -- a short run
     * never triggers one. */
    private val PROGRESS_CHECKS = listOf(0.5, 0.75)
    /**
     * Runs with fewer max steps than this never get a progress check.
     */
    private const val PROGRESS_CHECK_MIN_STEPS = 10

    /** The verbs whose tools the endgame turn advertises. */
    val FINAL_VERBS: Set<Verb> = setOf(Verb.EndNotDone)

    /** A progress check once the steps already done reach one of [PROGRESS_CHECKS] of maxSteps. */
    fun beforeStep(s: TurnSnapshot): Notice? {
        if (s.maxSteps < PROGRESS_CHECK_MIN_STEPS) return null
        // step is 1-indexed, so step 11 means ten steps are already done.
        val elapsed = s.step - 1
        // Fractions of maxSteps are truncated and matched exactly: with maxSteps 20, checks fire
        // at 10 and 15 steps done; with 10, at 5 and 7 (7.5 truncates). Each fires on one step
        // only.
        if (PROGRESS_CHECKS.none { (s.maxSteps * it).toInt() == elapsed }) return null
        return Notice(
            source = Feedback.get("progress_source"),
            body = Feedback.format(
                "progress_check",
                "used" to elapsed,
                "max" to s.maxSteps,
                "answer_or_failure" to ANSWER_OR_FAILURE,
            ),
        )
    }

    /** The nudge for an empty reply, unless one was already sent. A TRUNCATED reply gets the
     * budget-specific note instead. */
    fun afterEmpty(already: Boolean, truncated: Boolean): Notice? =
        if (already) null
        else Notice(
            source = Feedback.get("nudge_source"),
            body = Feedback.get(if (truncated) "truncated_reply" else "empty_reply"),
        )

    /** The completeness nudge: the gaps, then the objections, each as a bulleted list. */
    fun unconfirmed(gaps: List<String>, objections: List<String> = emptyList()): Notice {
        val source = Feedback.get("unconfirmed_source")
        // An empty list adds no section, so a header appears only when its list has items.
        val body = listOfNotNull(
            gaps.takeIf { it.isNotEmpty() }?.let {
                // Each item becomes its own "- " line, and the two sections are joined with a
                // newline as well.
                Feedback.format("unconfirmed_gaps", "items" to it.joinToString("\n") { g -> "- $g" })
            },
            objections.takeIf { it.isNotEmpty() }?.let {
                Feedback.format("unconfirmed_objection", "reasons" to it.joinToString("\n") { o -> "- $o" })
            },
        ).joinToString("\n")
        return Notice(source, Feedback.format("unconfirmed_nudge", "findings" to body))
    }

    /** The reply came back in the wrong language -- names both the answer's and the user's. */
    fun language(m: ReplyLanguage.Mismatch): Notice =
        Notice(
            source = Feedback.get("language_source"),
            body = Feedback.format("language_nudge", "answer" to m.answer.display, "user" to m.user.display),
        )

    fun leakedToolCall(tool: String): Notice =
        Notice(
            source = Feedback.get("leaked_call_source"),
            body = Feedback.format("leaked_call_nudge", "tool" to tool),
        )

    fun followUp(what: String): Notice =
        Notice(
            source = Feedback.get("followup_source"),
            body = Feedback.format("followup_nudge", "what" to what),
        )

    /** The endgame tag. */
    fun finalTurn(): Notice =
        Notice(source = Feedback.get("final_source"), body = Feedback.get("final_turn"))

    /** The endgame toolset: the tools whose verb is in [FINAL_VERBS], through the loop's injected
     * lookup, and nothing else. */
    fun finalTools(specs: List<ToolSpec>, verbOf: (String) -> Verb): List<ToolSpec> =
        specs.filter { verbOf(it.name) in FINAL_VERBS }
}

/** The answer-or-failure wording the progress check carries. */
val ANSWER_OR_FAILURE: String
    get() = Feedback.get("answer_or_failure")
