package com.dradedex.agent.core.memory

import kotlinx.serialization.Serializable

/** Provenance for one note: where it came from and when. */
@Serializable
data class MemorySource(
    val type: String,
    /** Verbatim user quote supporting the note, when available. */
    val quote: String? = null,
    val conversationId: String? = null,
    val atMs: Long,
    /** Channel of origin, when known. */
    val channel: String? = null,
)
