package com.dradedex.agent.capsule

import com.dradedex.agent.cap.web.KeptPage
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.takeover.Takeover

/** Picks what the expanded card shows and what input it takes. */
object CapsuleCards {

    /** The input a card takes. */
    data class Input(val kind: CardInputKind)

    /**
     * The card for the roster [runs] (queue order): the followed conversation's chat (or its run
     * when that run needs the user), else the first run, else the kept page, else the idle chat.
     */
    fun of(runs: List<CardRun>, follow: String?, idle: CardView.Chat?, kept: KeptPage? = null): CardView? {
        if (follow != null) {
            val run = runs.firstOrNull { it.run.conversationId == follow }
            if (run != null && run.kind.needsYou) return CardView.Detail(run, content(run))
            val title = idle?.takeIf { it.target == follow }?.title
            return CardView.Chat(follow, title = title, run = run)
        }
        runs.firstOrNull()?.let { return CardView.Detail(it, content(it)) }
        if (kept != null) return CardView.Kept(kept)
        return idle
    }

    /** What a run's card shows, from its state. */
    fun content(r: CardRun): CardContent = when (val s = r.run.state) {
        is TaskState.WaitingInput -> CardContent.Question(s.prompt, s.options.orEmpty())
        is TaskState.WaitingConfirmation ->
            CardContent.Confirm(r.text, listOfNotNull(s.request.target, s.request.content, s.request.amount)
                .filter { it.isNotBlank() }.joinToString(" · "), s.request.hashCode())
        is TaskState.WaitingTakeover ->
            CardContent.Takeover(r.text, s.message, null, r.run.stage == Takeover.Stage.Waiting)
        is TaskState.Held -> CardContent.Held(s.reason.why, s.reason.resumable)
        is TaskState.Running ->
            CardContent.Working(r.run.exchange?.activities?.map { it.label }?.ifEmpty { null } ?: listOf(r.text))
        else -> CardContent.Result(r.kind)
    }

    /**
     * A running run takes steering, a question takes an answer, an ended run continues its chat,
     * and a chat with no run or a kept page starts a task. Confirmations, takeovers and holds are
     * answered with the card's buttons only.
     */
    fun input(card: CardView): Input? = when (card) {
        is CardView.Detail -> runInput(card.run)
        is CardView.Chat -> card.run?.let(::runInput) ?: Input(CardInputKind.Start)
        is CardView.Kept -> Input(CardInputKind.Start)
    }

    private fun runInput(r: CardRun): Input? = when (r.run.state) {
        is TaskState.Running -> Input(CardInputKind.Steer)
        is TaskState.WaitingInput -> Input(CardInputKind.Answer)
        is TaskState.Succeeded, is TaskState.Failed, TaskState.Cancelled -> Input(CardInputKind.Continue)
        else -> null
    }

    /** The conversation a card's input goes to; null for a new chat. */
    fun conversationOf(card: CardView): String? = when (card) {
        is CardView.Detail -> card.run.run.conversationId
        is CardView.Chat -> card.target.takeIf { !card.fresh }
        is CardView.Kept -> card.page.conversationId
    }

    /** Whether the content shows the agent's screen preview. */
    fun showsScreen(content: CardContent): Boolean =
        content is CardContent.Working || content is CardContent.Takeover
}
