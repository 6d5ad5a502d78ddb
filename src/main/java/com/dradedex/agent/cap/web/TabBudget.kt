package com.dradedex.agent.cap.web

/**
 * How many page tabs may stay open at once, shared by every holder of tabs. A tab holds its
 * slot from [take] until [release].
 */
class TabBudget(val max: Int = 4) {
    private val held = LinkedHashSet<String>()

    /** Takes a slot for [tabId]; true when it already had one or one was free. */
    @Synchronized
    fun take(tabId: String): Boolean {
        if (tabId in held) return true
        if (held.size >= max) return false
        held += tabId
        return true
    }

    @Synchronized
    fun release(tabId: String) {
        held -= tabId
    }

    @get:Synchronized
    val used: Int get() = held.size
}
