/*
 * Contract for loading and saving the full list of task memories.
 */
package com.dradedex.agent.core.memory

interface TaskMemoryPersistence {
    fun load(): List<TaskMemory>
    fun save(memories: List<TaskMemory>)
}
