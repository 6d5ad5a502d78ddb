package com.dradedex.agent.capsule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Updates the follow state while a scroll is running and once more when it stops.
private class StepsFollowCollector(private val wasScrolling: Ref.BooleanRef, private val following: MutableState<Boolean>) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val scrolling: Boolean = value.first
        val follow: Boolean = value.second
        // Outside a scroll, following stays untouched, so the value written as the scroll stopped
        // persists.
        if (scrolling || wasScrolling.element) following.value = follow
        wasScrolling.element = scrolling
    }
}
