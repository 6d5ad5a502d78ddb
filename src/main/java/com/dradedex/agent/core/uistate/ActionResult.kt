package com.dradedex.agent.core.uistate

/** What a port reports after one action on the screen. */
sealed interface ActionResult {
    /**
     * The action ran. [changed] is whether the screen changed (null: not known), [opened] an app
     * the action opened elsewhere, [hint] and [feedback] notes for the model.
     */
    data class Ok(
        val changed: Boolean? = null,
        val verification: Verification? = null,
        val feedback: String? = null,
        val opened: OpenedElsewhere? = null,
        val hint: String? = null,
    ) : ActionResult

    /** The action did not run or failed; [reason] is a stable code. */
    data class Failed(val reason: String, val feedback: String? = null) : ActionResult
}
