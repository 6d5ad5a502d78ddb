/*
 * Serves as a @Composable () -> Unit, so the drawer body chatDrawerLambda43 can fill a composable
 * content slot. It reads the prerequisite check, sections, flags and callbacks from its fields.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.settings.Prerequisites

// Hands the captured drawer arguments, the composer and its flags on to the lambda body in ChatDrawer.kt.
internal class ChatDrawerLambda43(
    private val check: Prerequisites.Check,
    private val sections: DrawerSections,
    private val flag: Boolean,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val busy: Boolean,
    private val onDismiss: () -> Unit,
    private val onActions: (String, DrawerConversation) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : @Composable () -> Unit {
    /**
     * Arguments go in field order. onAction1 to onAction6, onRetry and onDismiss all have the type
     * () -> Unit, so reordering them here or in chatDrawerLambda43 would compile but wire the
     * wrong action.
     */
    @Composable
    override operator fun invoke() = chatDrawerLambda43(check, sections, flag, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onSelect, onRetry, busy, onDismiss, onActions)
}
