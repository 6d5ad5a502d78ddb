package com.dradedex.agent.capsule

import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr

// The capsule's user-facing wording.
object CapsuleCopy {
    // Label of the idle capsule.
    const val IDLE = "Hana"

    // Action labels, localized on each read.
    val STOP: String get() = tr(R.string.capsule_stop)
    /**
     * Getters rather than stored values, so a locale change appears on the next read.
     */
    val EXPAND: String get() = tr(R.string.capsule_expand)
    val TALK: String get() = tr(R.string.capsule_talk)
    val SWAP_SIDE: String get() = tr(R.string.capsule_swap_side)

    // Describes the shown capsule according to its kind.
    fun describe(view: CapsuleView.Shown): String = when {
        view.kind == CapsuleKind.Idle -> IDLE
        // Branch order matters: Idle wins first, and needsYou is checked before Running for kinds
        // matching both.
        view.kind.needsYou -> tr(R.string.capsule_desc_needs, view.text)
        view.kind == CapsuleKind.Running -> tr(R.string.capsule_desc_running, view.text)
        view.kind == CapsuleKind.Held || view.kind == CapsuleKind.Cancelled -> tr(R.string.capsule_desc_other, view.text)
        else -> "Hana " + view.text
    }
}
