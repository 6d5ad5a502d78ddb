/*
 * Wraps a fixed value and tone as a row-scoped composable slot that draws RowValue; the RowScope
 * it receives goes unused.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

@Suppress("FunctionNaming", "FunctionParameterNaming")
internal class PhoneHelperRowValue(
    private val value: String,
    private val tone: ValueTone,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        RowValue(value, tone)
    }
}
