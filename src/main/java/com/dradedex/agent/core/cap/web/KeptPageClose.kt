package com.dradedex.agent.core.cap.web

/**
 * Why a kept page was closed. [wire] is the word noted on the run's turn.
 */
enum class KeptPageClose(val wire: String) {
    /** The user closed it from the chat or the capsule. */
    User("page_closed_by_user"),
    /** Another page took its place within the tab budget. */
    Replaced("page_replaced"),
}
