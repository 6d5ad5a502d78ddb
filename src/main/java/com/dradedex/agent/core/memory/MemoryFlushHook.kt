package com.dradedex.agent.core.memory

/** Called before history is compacted or pruned, so durable facts in it can be saved first. */
fun interface MemoryFlushHook {
    fun onPreCompact(request: PreCompactFlushRequest)
}
