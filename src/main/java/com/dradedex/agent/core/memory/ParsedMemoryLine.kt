package com.dradedex.agent.core.memory

/** One parsed memory line; [id] may be missing. */
data class ParsedMemoryLine(
    val id: String?,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String>,
    val pinned: Boolean = false,
)
