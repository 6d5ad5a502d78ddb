package com.dradedex.agent.ui

import com.dradedex.agent.core.memory.MemoryKind

/** One memory as the memory page shows it: its text, keywords, where it came from, and whether it waits for approval. */
data class Row(
    val id: String,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String>,
    val sourceLine: String,
    val pinned: Boolean,
    val pending: Boolean,
    val replaces: String?,
)
