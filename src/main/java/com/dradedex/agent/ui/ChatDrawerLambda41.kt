/*
 * Serves as the LazyListScope builder for the drawer list. When invoked, it calls
 * chatDrawerLambda41 with the sections, callbacks, busy flag and colors, and puts that scope last.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.dradedex.agent.ui.theme.HanaColors

internal class ChatDrawerLambda41(
    private val sections: DrawerSections,
    private val onNewChat: (() -> Unit),
    private val onOpen: ((DrawerConversation) -> Unit),
    private val onActions: ((String, DrawerConversation) -> Unit),
    private val busy: Boolean,
    private val colors: HanaColors,
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) = chatDrawerLambda41(sections, onNewChat, onOpen, onActions, busy, colors, scope)
}
