/*
 * Wraps a no-argument callback that runs chatDrawerLambda19 with the captured view model, text,
 * conversation, coroutine scope, expanded flag, float Animatable and the MutableState that holds
 * an optional DrawerConversation.
 */
package com.dradedex.agent.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatDrawerLambda19(
    private val viewModel: ChatViewModel,
    private val text: String,
    private val conversation: DrawerConversation,
    private val scope: CoroutineScope,
    private val expanded: Boolean,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val state: MutableState<DrawerConversation?>,
) : () -> Unit {
    /**
     * Each call passes the values captured at construction.
     */
    override operator fun invoke() = chatDrawerLambda19(viewModel, text, conversation, scope, expanded, offset, state)
}
