package com.dradedex.agent.core.uistate

/**
 * Outcome of an observed action, carried on ActionResult.Ok.
 */
enum class Verification(val wire: String) {
    /** Every probe of the typed text shows up more often after than before. */
    MATCH("match"),

    /** Nothing changed and the visible text is the same as before. */
    MISMATCH("mismatch"),

    /** Neither outcome could be shown. */
    UNKNOWN("unknown"),
}
