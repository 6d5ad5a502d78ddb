/*
 * Names the three categories a memory item can belong to.
 */
package com.dradedex.agent.core.memory

enum class MemoryKind { fact, preference, procedure }
