package com.dradedex.agent.core.memory

/**
 * A memory change with the information needed to undo it.
 */
sealed interface Change {
    data class Added(val item: MemoryItem, override val undoToken: String) : Change
    /**
     * Keeps both states, so undo can put `before` back.
     */
    data class Updated(val item: MemoryItem, val before: MemoryItem, override val undoToken: String) : Change
    data class Forgot(val before: MemoryItem, override val undoToken: String) : Change

    val undoToken: String
}
