/*
 * Draws the message-receiving group of the WeChat settings as three list rows, driven by the
 * shared connection state. A tap on the first row sets the busy flag, clears the last error and
 * launches an enable or disable action on the given scope. The switch in that row and its click
 * handler both read the same busy flag, so they stay in step while the action runs.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.wechat.WechatConnectionState
import com.dradedex.agent.wechat.WechatRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WechatGroupContent(
    private val scope: CoroutineScope,
    private val runtime: WechatRuntime,
    private val actionFailedText: String,
    private val state: State<WechatConnectionState>,
    private val actionBusy: MutableState<Boolean>,
    private val actionError: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.GroupCard() {
        // Any state other than Off and NeedsBinding counts as bound, so a tap on a bound row asks
        // for target false and otherwise for true.
        val bound = state.value !is WechatConnectionState.Off && state.value !is WechatConnectionState.NeedsBinding
        ListRow(
            HanaIcons.message,
            stringResource(R.string.wechat_receive),
            stringResource(R.string.wechat_receive_sub), drill = true,
            onClick = if (actionBusy.value) {
                // While an action is busy no handler is passed, so a second tap cannot launch a
                // parallel action.
                null
            } else {
                // Keyed on bound, so the cached lambda is rebuilt when the state flips and the
                // target it captured never goes stale.
                remember(bound, scope, runtime, actionFailedText) {
                    {
                        actionBusy.value = true
                        actionError.value = null
                        scope.launch {
                            WechatSettingScreenSetEnabledAction(
                                actionFailedText = actionFailedText,
                                runtime = runtime,
                                target = !bound,
                                actionError = actionError,
                                actionBusy = actionBusy,
                            )(this)
                        }
                    }
                }
            },
            trailing = {
                WechatSettingScreenEnabledSwitchContent(receiving = bound, actionBusy = actionBusy)(this)
            },
        )
        ListRow(HanaIcons.chats, stringResource(R.string.wechat_bound_account), trailing = SettingSingletons.lambda814780701)
        ListRow(HanaIcons.shield, stringResource(R.string.wechat_message_scope), trailing = SettingSingletons.lambda1000706788)
    }
}
