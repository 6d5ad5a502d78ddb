/*
 * Implementations must load and append; saving and clearing do nothing by default.
 */
package com.dradedex.agent.core.memory

interface MemoryArchivePersistence {
    fun loadArchive(): List<MemoryItem>
    fun saveArchive(items: List<MemoryItem>) {}
    fun appendArchive(items: List<MemoryItem>)
    fun clearArchive() {}
}
