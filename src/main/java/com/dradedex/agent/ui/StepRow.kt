package com.dradedex.agent.ui

/** One derived step row: state icon + title + subtitle. */
data class StepRow(
    val step: Int,
    val title: String,
    val subtitle: String,
    val state: StepState,
    // Shown inline in place of [title] when present. Empty when none was
    // supplied; callers fall back to [title] in that case.
    val reason: String = "",
) {
    /** Inline text shown on the step row. Prefers [reason]; falls back to
        [title] when it is blank. */
    val text: String get() = reason.ifEmpty { title }
}
