/*
 * Pairs a nullable message with a list of used ids.
 */
package com.dradedex.agent.core.memory

data class MemoryBlock(val message: String?, val usedIds: List<String>)
