package com.dradedex.agent.core.memory

/** Confirmation-flow lifecycle of a stored entry. This is separate from [MemoryKind].
 *  [pending] = proposed but not yet confirmed; [active] = in use. */
enum class MemoryStatus {
    /**
     * Names are lowercase, so valueOf matches only lowercase text such as "pending".
     */
    active,
    pending,
}
