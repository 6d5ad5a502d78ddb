package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr

/** The chat's own short texts: titles, the header subtitle and the elapsed clock. */
object ChatCopy {
    /** How a subtitle is drawn: calm, busy, asking for the user, or gone wrong. */
    enum class Tone { Ok, Busy, Warn, Bad }

    /** The header's line while a page is kept open for the user. */
    val KEPT_PAGE: String get() = tr(R.string.kept_capsule)

    /** Elapsed time as m:ss, or h:mm:ss from an hour on; negative spans count as zero. */
    fun clock(ms: Long): String {
        val s = ms.coerceAtLeast(0L) / 1000L
        val h = s / 3600
        return if (h > 0) "%d:%02d:%02d".format(h, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }

    /** A message cut down to a one-line title: its first non-blank line, Markdown marks and runs of spaces dropped. */
    fun plainTitle(raw: String): String =
        raw.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
            .trimStart('#', '>', '-', '*', ' ')
            .replace(Regex("[*_`]+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()

    /** A conversation with no stored title is named after its first goal, else it is a new chat. */
    fun title(exchanges: List<Exchange>): String =
        exchanges.firstOrNull()?.goal?.let(::plainTitle)?.takeIf { it.isNotEmpty() } ?: tr(R.string.chat_new)

    /**
     * The header's subtitle for the latest exchange: where a working run is ([place], else its
     * latest step), or how it ended. Null when there is nothing to say.
     */
    fun subtitle(last: Exchange?, place: String?): Pair<String, Tone>? = when (last?.status) {
        null -> null
        ExchangeStatus.Working ->
            (place ?: last.activities.lastOrNull()?.label?.takeIf { it.isNotBlank() } ?: tr(R.string.capsule_thinking)) to Tone.Busy
        ExchangeStatus.Waiting -> tr(R.string.chat_paused) to Tone.Warn
        ExchangeStatus.Done -> tr(R.string.result_completed) to Tone.Ok
        ExchangeStatus.Failed -> tr(R.string.result_error) to Tone.Bad
        ExchangeStatus.Stopped -> tr(R.string.capsule_stopped) to Tone.Warn
    }

    /** A step's effect on the screen: none known gives an empty label. */
    fun effectLabel(effect: String?): String = when (effect?.lowercase()) {
        null, "" -> ""
        "none", "unchanged" -> tr(R.string.result_unchanged)
        "failed" -> tr(R.string.outcome_failed)
        else -> tr(R.string.result_effective)
    }
}
