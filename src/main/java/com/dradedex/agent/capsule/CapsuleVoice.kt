package com.dradedex.agent.capsule

import androidx.compose.ui.geometry.Rect
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr

/**
 * Pure helpers the voice surface uses to decide where a release lands, what to say back, and what the
 * title reads — kept off composables so they stay unit-testable.
 */
object CapsuleVoice {
    /** Which target a finger is over when it is released. */
    enum class Drop { Send, Edit, Cancel }

    /**
     * Quote length for the sent line: a 20-character text shows its first 12 plus an ellipsis,
     * while one of exactly 12 shows whole.
     */
    private const val SENT_CHARS = 12

    /** Hit-test a release point against the two target rects. [slopPx] widens each box so an edge just missed still lands. */
    fun drop(x: Float, y: Float, cancel: Rect, edit: Rect, slopPx: Int): Drop = when {
        // Cancel is tested first, so a release where the widened boxes overlap cancels rather than
        // edits.
        cancel.hit(x, y, slopPx) -> Drop.Cancel
        edit.hit(x, y, slopPx) -> Drop.Edit
        else -> Drop.Send
    }

    /**
     * An empty rect never hits, whatever the slop; with slop 8 and left 100, x down to 92 still
     * counts.
     */
    private fun Rect.hit(x: Float, y: Float, slop: Int): Boolean =
        !isEmpty && x >= left - slop && x <= right + slop && y >= top - slop && y <= bottom + slop

    /**
     * The acknowledgment line for a voice send, quoting the first [SENT_CHARS] characters of the trimmed
     * text (with an ellipsis when cut).
     */
    fun sent(kind: CardInputKind, text: String): String {
        val quoted = text.trim().let { if (it.length > SENT_CHARS) it.take(SENT_CHARS) + "…" else it }
        return when (kind) {
            CardInputKind.Steer -> tr(R.string.capsule_voice_steered, quoted)
            CardInputKind.Answer -> tr(R.string.capsule_voice_answered, quoted)
            CardInputKind.Continue, CardInputKind.Start -> tr(R.string.capsule_voice_sent, quoted)
        }
    }

    /**
     * The title for a voice draft, built from the card's input kind and its goal. Without a card or an
     * input it is just "Listening…".
     */
    fun title(card: CardView?): String {
        if (card == null) return tr(R.string.voice_listening)
        // A card with no input kind gets the plain listening title even when it has a goal.
        val kind = CapsuleCards.input(card)?.kind ?: return tr(R.string.voice_listening)
        val goal = when (card) {
            is CardView.Detail -> card.run.run.goal
            // A chat without a run goal falls back to its title, but only when it has a target.
            is CardView.Chat -> card.run?.run?.goal ?: card.title.takeIf { card.target != null }
            is CardView.Kept -> null
        }?.takeIf { it.isNotBlank() }
        return when (kind) {
            CardInputKind.Steer ->
                goal?.let { tr(R.string.voice_steer_to, it) } ?: tr(R.string.voice_listening)
            CardInputKind.Answer ->
                tr(R.string.capsule_voice_answer_title)
            CardInputKind.Continue, CardInputKind.Start ->
                goal?.let { tr(R.string.capsule_voice_continue_title, it) }
                    ?: tr(R.string.voice_listening)
        }
    }
}
