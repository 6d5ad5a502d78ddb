package com.dradedex.agent.cap.phone.a11y

/**
 * Decides whether the live foreground package counts as a switch away from the launch target.
 * Kept free of platform types so the classification can be checked without a device.
 */
object AppSwitch {

    /** A detected switch to [packageName]; [byTarget] is true when it stayed within the target's task. */
    data class Switch(val packageName: String, val byTarget: Boolean)

    /**
     * Classifies the foreground [current] against the launch [target].
     *
     * When [current] equals [target], a switch is reported only if [otherCopy] says another copy of
     * the target is in front. Otherwise a package that is part of the target's task ([partOfTask])
     * never counts; a cross-task foreground (![sameTask]) is a switch not caused by the target, and a
     * same-task foreground is a switch by the target unless it is a settings page ([settingsPage]).
     */
    fun switchedTo(
        target: String?,
        current: String?,
        sameTask: () -> Boolean,
        partOfTask: Set<String>,
        settingsPage: (String) -> Boolean,
        otherCopy: () -> Boolean = { false },
    ): Switch? {
        // The target itself is in front: only a separate copy of it counts.
        if (target != null && current == target) {
            // A separate copy of the target in front is reported with byTarget false.
            return if (otherCopy()) Switch(target, false) else null
        }
        // Another package that does not belong to the target's task.
        if (target != null && current != null && current !in partOfTask) {
            // sameTask is evaluated only here, never for the target itself, a null package or a
            // partOfTask member.
            val crossTask = !sameTask()
            if (crossTask) return Switch(current, false)
            // A same-task settings page falls through to null, so it is not a switch.
            if (!settingsPage(current)) return Switch(current, true)
        }
        // A null target or a null current never counts as a switch.
        return null
    }

}
