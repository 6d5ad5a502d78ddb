package com.dradedex.agent.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Stores every argument of grokBotAvatarContent as a Function2<Composer, Int, Unit>, so it can be
 * called again with only a Composer and the changed flags.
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
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match grokBotAvatarContent exactly, because swapped Booleans would still
     * compile.
     */
    override fun invoke(composer: Composer, changed: Int) = grokBotAvatarContent(modifier,onClick,isSelected,onDismiss,isOpen,isPressed,isAnimated,isVisible,isDark,isHighlighted,label,isEnabled,onLongClick,size,borderWidth,seed,composer,changed)
}
