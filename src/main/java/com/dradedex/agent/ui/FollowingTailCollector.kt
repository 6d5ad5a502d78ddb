package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Stamps followingTail from the end-position flag only while this frame or the previous one is
 * still scrolling.
 */
private class FollowingTailCollector(
    private val wasScrolling: Ref.BooleanRef,
    private val followingTail: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (now, following) = value
        // Checking wasScrolling too lets the frame where scrolling stops record the final position
        // before updates freeze.
        if (now || wasScrolling.element) followingTail.value = following
        wasScrolling.element = now
    }
}
