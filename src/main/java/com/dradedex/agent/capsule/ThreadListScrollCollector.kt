package com.dradedex.agent.capsule

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// While following and not scrolled by hand, jumps to the last item whenever the count changes.
internal class ThreadListScrollCollector(private val state: LazyListState, private val following: MutableState<Boolean>) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(pair: Pair<Int, Int>) {
        val newCount = pair.first
        // Skipped while the list is scrolling, so the jump never fights it, or when empty, where
        // newCount - 1 would be -1.
        if (following.value && !state.isScrollInProgress && newCount > 0) {
            // The large offset is clamped, which lands at the end of the last item.
            state.scrollToItem(newCount - 1, 1000000)
        }
    }
}
