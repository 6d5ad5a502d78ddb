package com.dradedex.agent.core.observation

/**
 * One piece of evidence a tool call produced: what [kind] of thing it is, its [text], where it
 * came from ([source], [place], [authored]) and whether its text can be trusted.
 */
data class Observation(
    val kind: ObsKind,
    val text: String,
    /** The capability or surface that produced it, e.g. "phone" or "sandbox". */
    val source: String? = null,
    val place: Place? = null,
    /** Who wrote the content, e.g. a page title; null when unknown. */
    val authored: String? = null,
    val trust: Trust = Trust.Trusted,
    val inputHints: InputHints? = null,
) {
    val form: ObsForm get() = ObsForm.of(kind, place, text.isNotEmpty())
}
