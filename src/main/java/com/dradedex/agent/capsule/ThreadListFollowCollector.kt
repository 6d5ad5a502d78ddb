package com.dradedex.agent.capsule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Updates the follow state while a scroll is running and once more when it stops.
internal class ThreadListFollowCollector(private val wasScrolling: Ref.BooleanRef, private val following: MutableState<Boolean>) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(pair: Pair<Boolean, Boolean>): Unit {
        val (scrolling: Boolean, userScrolling: Boolean) = pair
        // wasScrolling holds the previous pair's flag, so the pair that ends a scroll still writes
        // its value.
        if (scrolling || wasScrolling.element) following.value = userScrolling
        wasScrolling.element = scrolling
    }
}
