package com.dradedex.agent.core.action

import kotlinx.serialization.Serializable

/** What a macro step waits for after its action before the next step runs. */
@Serializable
enum class ChainPredicateKind {
    /** Nothing: the next step follows at once. */
    NONE,
    /** An input field holds the focus. */
    FOCUSED,
    /** The expected text shows on screen. */
    TEXT_UPDATED,
    /** The app or page changed. */
    PAGE_NAVIGATED,
    /** The expected element appeared. */
    ELEMENT_APPEARED,
    /** The expected element is gone. */
    ELEMENT_GONE,
}
