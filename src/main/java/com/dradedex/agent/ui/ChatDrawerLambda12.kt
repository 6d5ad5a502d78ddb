/*
 * Holds every value the drawer body needs and serves as a (Composer, Int) -> Unit, so
 * chatDrawerLambda12 can be run again later with the same arguments.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.dradedex.agent.settings.Prerequisites
import kotlinx.coroutines.flow.Flow

// Hands the captured drawer arguments, the composer and its flags on to the lambda body in ChatDrawer.kt.
internal class ChatDrawerLambda12(
    private val viewModel: ChatViewModel,
    private val check: Prerequisites.Check,
    private val flag: Boolean,
    private val onDismiss: () -> Unit,
    private val flow: Flow<*>,
    private val onSelect: (String) -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val enabled: Boolean,
    private val busy: Boolean,
    private val onAction7: () -> Unit,
    private val content: @Composable (PaddingValues) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Arguments go in field order, with composer and force last. This order must match
     * chatDrawerLambda12 exactly: eight callbacks share the type () -> Unit, and three Booleans
     * and four Ints sit side by side, so a swap would still compile but pass the wrong value.
     */
    override operator fun invoke(composer: Composer, force: Int) = chatDrawerLambda12(viewModel, check, flag, onDismiss, flow, onSelect, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, enabled, busy, onAction7, content, changed, changed1, defaults, composer, force)
}
