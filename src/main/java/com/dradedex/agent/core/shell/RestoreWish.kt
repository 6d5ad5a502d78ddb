package com.dradedex.agent.core.shell

/**
 * Whether the helper should be brought back when it drops. [revive] is true while something
 * still needs the phone: the capsule is on, a task is busy, or the user consented to recovery
 * while accessibility is on.
 */
data class RestoreWish(
    val capsule: Boolean,
    val busy: Boolean,
    val consent: Boolean,
    val accessibility: Boolean,
) {
    val revive: Boolean get() = capsule || busy || (consent && accessibility)
}
