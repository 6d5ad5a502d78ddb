/*
 * Collects keyboard-height readings into a shared int state, which this collector only ever
 * raises, never lowers.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** keyboardPx latches the largest keyboard height measured. */
private class KeyboardPxCollector(private val keyboardPx: MutableIntState) : FlowCollector<Int> {
    /**
     * Example: readings 300, 0, 280 leave 300.
     */
    override suspend fun emit(value: Int) { if (value > keyboardPx.intValue) keyboardPx.intValue = value }
}
