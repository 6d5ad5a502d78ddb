/*
 * Holds one memory entry as an immutable, serializable data record with its content, keywords,
 * origin, status and usage counters.
 */
package com.dradedex.agent.core.memory

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, so fields with default values may be missing
 * from decoded input and take those defaults.
 */
@Serializable
data class MemoryItem(
    val id: String,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String>,
    val source: MemorySource,
    val status: MemoryStatus,
    val pinned: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
    val lastUsedAt: Long? = null,
    val useCount: Int = 0,
    val replaces: String? = null,
    val lastAccessedAt: Long? = null,
    val accessCount: Int = 0,
    val strength: Double = 1.0,
)
