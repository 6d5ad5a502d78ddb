package com.dradedex.agent.core.agent

import com.dradedex.agent.core.tool.Verb

/**
 * The facts ModelRouter decides on, accumulated between steps.
 */
internal class StepTrack {
    private var ok = true
    private var guard = false
    private var changed: Boolean? = null
    private var recovery = false
    private var app: String? = null
    private var appBefore: String? = null
    private var switched = false

    fun context(step: Int, hasImages: Boolean) = StepContext(
        step = step,
        lastOk = ok,
        lastHadGuard = guard,
        lastChanged = changed,
        lastWasRecovery = recovery,
        // When the foreground app can't be read at all, fall back to step order: from step 3 on
        // it counts as the same app. A failed lookup keeps the last known app.
        sameAppAsLast = !switched && (app != null && app == appBefore || app == null && appBefore == null && step > 2),
        hasImages = hasImages,
    )

    /** Marks the next step as a recovery step. */
    fun markRecovery() { recovery = true }

    fun after(
        verb: Verb,
        ok: Boolean,
        guard: Boolean,
        changed: Boolean?,
        recovery: Boolean,
        app: String?,
    ) {
        this.ok = ok
        this.guard = guard
        this.changed = changed
        // Overwrites any earlier markRecovery, so that call only counts when made after this one.
        this.recovery = recovery || verb in ModelRouter.RECOVERY_VERBS
        // appBefore takes the app from before this update; a null lookup leaves app unchanged, so
        // the next context still reads as the same app.
        appBefore = this.app
        if (app != null) this.app = app
        switched = verb in ModelRouter.APP_SWITCH_VERBS
    }
}
