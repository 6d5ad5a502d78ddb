/*
 * Draws the enabled switch for a settings row from the receiving value fixed at construction,
 * locked while actionBusy is true.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dradedex.agent.ui.components.HanaSwitch

internal class WechatSettingScreenEnabledSwitchContent(
    private val receiving: Boolean,
    private val actionBusy: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    /**
     * Reading actionBusy.value during composition makes the switch recompose and unlock as soon as
     * the flag turns false.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        // The switch is locked while an enable/disable action is running.
        HanaSwitch(
            receiving,
            null,
            Modifier.testTag("wechat-enabled"),
            !actionBusy.value,
        )
    }
}
