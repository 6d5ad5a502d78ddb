/*
 * Contract for archiving task memories: append batches, reload them, and optionally clear.
 */
package com.dradedex.agent.core.memory

interface TaskMemoryArchivePersistence {
    fun appendArchive(memories: List<TaskMemory>)
    /**
     * The default does nothing, so implementers need not support clearing.
     */
    fun clearArchive() {}
    fun loadArchive(): List<TaskMemory>
}
