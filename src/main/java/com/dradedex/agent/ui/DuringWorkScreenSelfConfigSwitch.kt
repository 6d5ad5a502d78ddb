/*
 * Wraps the self-config switch as a RowScope content lambda that shows the fixed selfConfig value,
 * reports toggles to onSelfConfig and carries a UI test tag.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dradedex.agent.ui.components.HanaSwitch

internal class DuringWorkScreenSelfConfigSwitch(
    private val selfConfig: Boolean,
    private val onSelfConfig: (Boolean) -> Unit,
) {
    val content: @Composable RowScope.() -> Unit = {
        HanaSwitch(selfConfig, onSelfConfig, Modifier.testTag("work-self-config"))
    }
}
