package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dradedex.agent.ui.components.HanaSwitch

/** The self-configuration row's switch: shows [selfConfig] and reports a flip to [onSelfConfig]. */
class DuringWorkSelfConfigDetail(private val selfConfig: Boolean, private val onSelfConfig: (Boolean) -> Unit) {
    @Composable
    operator fun invoke(scope: RowScope) {
        HanaSwitch(selfConfig, onSelfConfig, Modifier.testTag("settings-self-config"))
    }
}
