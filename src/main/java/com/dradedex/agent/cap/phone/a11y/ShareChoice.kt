package com.dradedex.agent.cap.phone.a11y

import com.dradedex.agent.settings.AppAccessStore

/**
 * Applies the user's share choice for [pkg] to [store]:
 *  - [choice] == 1: allows sharing for the package.
 *  - [choice] == 2: clears the package's blocked flag.
 *  - anything else: changes nothing.
 *
 * Returns whether a choice (1 or 2) was applied.
 */
fun applyShareChoice(choice: Int, pkg: String, store: AppAccessStore): Boolean = when (choice) {
    // Choice 1 grants sharing and leaves the blocked flag as it was.
    1 -> { store.setShareAllowed(pkg, true); true }
    2 -> {
        // Choice 2 only unblocks and leaves the sharing permission unchanged.
        store.setBlocked(pkg, false)
        true
    }
    else -> false
}
