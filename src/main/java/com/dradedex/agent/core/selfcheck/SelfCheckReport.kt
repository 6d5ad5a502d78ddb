package com.dradedex.agent.core.selfcheck

import java.net.URLEncoder

/** The self-check's plain-text report and the link that opens an issue about it. */
object SelfCheckReport {
    /** The report: the phone, then one line per check. Every line goes through [sanitize]. */
    fun render(state: SelfCheckState, sanitize: (String) -> String): String = buildString {
        appendLine("Self-check: ${state.phase.name.lowercase()} in ${state.elapsedMs} ms")
        state.facts?.let { appendLine(sanitize(factsLine(it))) }
        state.results.forEach { r ->
            val parts = listOfNotNull(
                "${r.check.name}: ${r.status.name}",
                r.blockedBy?.let { "needs ${it.name}" },
                r.advice?.name,
                r.detail,
                r.durationMs.takeIf { it > 0 }?.let { "$it ms" },
            )
            appendLine(sanitize(parts.joinToString(" · ")))
        }
    }.trimEnd()

    /** A new-issue link on [base] whose title names the phone; the report itself is not in it. */
    fun issueUrl(base: String, facts: DeviceFacts?): String {
        val title = "Self-check" + (facts?.let { " on " + factsLine(it) } ?: "")
        return base.trimEnd('/') + "/new?title=" + URLEncoder.encode(title, "UTF-8")
    }

    private fun factsLine(f: DeviceFacts) =
        "${f.manufacturer} ${f.model}, Android ${f.androidRelease} (API ${f.sdk}), app ${f.appVersion}"
}
