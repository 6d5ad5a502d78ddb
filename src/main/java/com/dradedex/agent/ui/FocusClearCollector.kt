package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Clears focus on the frame the keyboard goes down, but only while the text field holds focus. */
private class FocusClearCollector(
    private val wasUp: Ref.BooleanRef,
    private val focus: FocusManager,
    private val fieldFocused: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Acts only on the up-to-down edge, so a keyboard that stays down never clears focus
        // again.
        if (wasUp.element && !value && fieldFocused.value) focus.clearFocus()
        wasUp.element = value
    }
}
