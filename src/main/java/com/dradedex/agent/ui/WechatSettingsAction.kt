/*
 * Provides two argument-free callbacks over the login state holders. One forwards them to
 * wechatSettingsScreenCancelLogin, and the other forwards them together with a wrapped action to
 * wechatSettingsScreenInvoke. Both keep only references to the shared state objects, so those
 * functions act on the same state the screen reads.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class WechatSettingScreenCancelAction(
    private val loginGeneration: MutableIntState,
    private val loginJob: MutableState<Job?>,
    private val loginContent: MutableState<String?>,
    private val loginBusy: MutableState<Boolean>,
    private val loginError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        wechatSettingsScreenCancelLogin(
            loginGeneration,
            loginJob,
            loginContent,
            loginBusy,
            loginError,
        )
    }
}

/**
 * This class never calls action itself; it hands action over to wechatSettingsScreenInvoke
 * alongside the login state.
 */
internal class WechatSettingScreenActionInvoker(
    private val action: () -> Unit,
    private val loginGeneration: MutableIntState,
    private val loginJob: MutableState<Job?>,
    private val loginContent: MutableState<String?>,
    private val loginBusy: MutableState<Boolean>,
    private val loginError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        wechatSettingsScreenInvoke(
            action = action,
            loginGeneration = loginGeneration,
            loginJob = loginJob,
            loginContent = loginContent,
            loginBusy = loginBusy,
            loginError = loginError,
        )
    }
}
