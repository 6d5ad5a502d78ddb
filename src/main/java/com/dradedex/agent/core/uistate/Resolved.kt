package com.dradedex.agent.core.uistate

sealed interface Resolved {
    /** [portRef]: the ref to dispatch on the frame. [relocated]: the ref was cited from an earlier snapshot. */
    data class Current(val portRef: String, val portSnapshotId: String, val relocated: Boolean) : Resolved
    /**
     * The cited ref cannot be mapped onto the latest snapshot.
     */
    data object Stale : Resolved
}
