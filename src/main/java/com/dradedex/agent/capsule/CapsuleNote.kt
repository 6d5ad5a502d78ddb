package com.dradedex.agent.capsule

/** A short note that takes over the pill for a moment; [id] makes a repeat count as new. */
data class CapsuleNote(val text: String, val kind: CapsuleKind, val opensHana: Boolean, val id: Int)
