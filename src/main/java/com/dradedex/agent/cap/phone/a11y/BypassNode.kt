package com.dradedex.agent.cap.phone.a11y

/**
 * Platform-free view of a UI node: its text, resource id, bounds and clickability.
 */
interface BypassNode {
    /**
     * Non-null strings, so callers can match on them without null checks.
     */
    val text: String
    val resourceId: String
    val bounds: BypassBounds
    /** True when this node accepts a click. */
    val clickable: Boolean
}
