/*
 * Wraps a no-argument callback that runs chatDrawerLambda21 on the captured conversation, view
 * model, text, coroutine scope, expanded flag, float Animatable and two DrawerConversation?
 * states.
 */
package com.dradedex.agent.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatDrawerLambda21(
    private val conversation: DrawerConversation,
    private val viewModel: ChatViewModel,
    private val text: String,
    private val state: MutableState<DrawerConversation?>,
    private val scope: CoroutineScope,
    private val expanded: Boolean,
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val otherState: MutableState<DrawerConversation?>,
) : () -> Unit {
    /**
     * state and otherState share a type, so passing them in swapped order would compile but update
     * the wrong state.
     */
    override operator fun invoke() = chatDrawerLambda21(conversation, viewModel, text, state, scope, expanded, animatable, otherState)
}
