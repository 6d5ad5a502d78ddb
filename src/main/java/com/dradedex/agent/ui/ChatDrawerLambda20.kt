/*
 * Wraps a no-argument callback that runs chatDrawerLambda20 on the captured conversation,
 * coroutine scope, expanded flag, float Animatable and two DrawerConversation? states.
 */
package com.dradedex.agent.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatDrawerLambda20(
    private val conversation: DrawerConversation,
    private val state: MutableState<DrawerConversation?>,
    private val scope: CoroutineScope,
    private val expanded: Boolean,
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val otherState: MutableState<DrawerConversation?>,
) : () -> Unit {
    /**
     * state and otherState have the same type, so their order must follow chatDrawerLambda20.
     */
    override operator fun invoke() = chatDrawerLambda20(conversation, state, scope, expanded, animatable, otherState)
}
