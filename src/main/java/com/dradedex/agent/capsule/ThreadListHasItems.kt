package com.dradedex.agent.capsule

// True once the list has at least one item.
private class ThreadListHasItems : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int): Boolean {
        // Zero and negative counts both give false.
        return count > 0
    }
}
