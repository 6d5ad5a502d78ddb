package com.dradedex.agent.core.cap.web

/**
 * A point on the page to act at: a **snapshot ref** together with the snapshot
 * it came from ([snapshotId]), or a raw **viewport coordinate**.
 */
sealed interface WebPoint {
    /**
     * The ref is carried with the snapshot it came from, so both travel together.
     */
    data class Ref(val ref: String, val snapshotId: String) : WebPoint
    /**
     * Raw viewport coordinates, tied to no snapshot.
     */
    data class Xy(val x: Int, val y: Int) : WebPoint
}
