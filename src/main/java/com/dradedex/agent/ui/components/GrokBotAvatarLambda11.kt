/*
 * Wraps sixteen fixed arguments in an object of the no-argument composable function type, so the
 * avatar content can be passed wherever a plain @Composable () -> Unit is expected.
 */
package com.dradedex.agent.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Stores every argument of grokBotAvatarContent as a composable lambda, so it can be called again
 * with no arguments.
 */
class GrokBotAvatarLambda11(
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val isSelected: Boolean,
    private val onDismiss: () -> Unit,
    private val isOpen: Boolean,
    private val isPressed: Boolean,
    private val isAnimated: Boolean,
    private val isVisible: Boolean,
    private val isDark: Boolean,
    private val isHighlighted: Boolean,
    private val label: String,
    private val isEnabled: Boolean,
    private val onLongClick: () -> Unit,
    private val size: Int,
    private val borderWidth: Int,
    private val seed: Int
) : @Composable () -> Unit {
    /**
     * Arguments are forwarded in constructor order, and many neighbouring parameters share a type,
     * so a swapped argument would still compile.
     */
    @Composable
    override fun invoke() = grokBotAvatarContent(modifier,onClick,isSelected,onDismiss,isOpen,isPressed,isAnimated,isVisible,isDark,isHighlighted,label,isEnabled,onLongClick,size,borderWidth,seed)
}
