/*
 * Wraps the start-login step as argument-free callbacks. Each of the two classes stores the
 * coroutine scope, the login-related state holders, the runtime and the two message texts. On
 * invoke it passes them unchanged, by name, to the shared startLogin function. Both classes take
 * the same parameters in the same order and have identical bodies, so either one serves as a plain
 * () -> Unit handler.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dradedex.agent.wechat.WechatRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Everything is captured at construction. The MutableState and MutableIntState holders are kept by
 * reference, so whatever startLogin writes into them is seen by every other holder of the same
 * objects.
 */
internal class WechatSettingScreenStartLoginAction(
    private val scope: CoroutineScope,
    private val loginJob: MutableState<Job?>,
    private val actionError: MutableState<String?>,
    private val loginError: MutableState<String?>,
    private val loginContent: MutableState<String?>,
    private val loginBusy: MutableState<Boolean>,
    private val loginGeneration: MutableIntState,
    private val runtime: WechatRuntime,
    private val expiredText: String,
    private val loginFailedText: String,
    private val bound: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startLogin(
            scope = scope,
            loginJob = loginJob,
            actionError = actionError,
            loginError = loginError,
            loginContent = loginContent,
            loginBusy = loginBusy,
            loginGeneration = loginGeneration,
            runtime = runtime,
            expiredText = expiredText,
            loginFailedText = loginFailedText,
            bound = bound,
        )
    }
}

/**
 * Its constructor and invoke body match WechatSettingScreenStartLoginAction exactly, so swapping
 * one class for the other does not change behavior.
 */
internal class StartLoginAction(
    private val scope: CoroutineScope,
    private val loginJob: MutableState<Job?>,
    private val actionError: MutableState<String?>,
    private val loginError: MutableState<String?>,
    private val loginContent: MutableState<String?>,
    private val loginBusy: MutableState<Boolean>,
    private val loginGeneration: MutableIntState,
    private val runtime: WechatRuntime,
    private val expiredText: String,
    private val loginFailedText: String,
    private val bound: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startLogin(
            scope = scope,
            loginJob = loginJob,
            actionError = actionError,
            loginError = loginError,
            loginContent = loginContent,
            loginBusy = loginBusy,
            loginGeneration = loginGeneration,
            runtime = runtime,
            expiredText = expiredText,
            loginFailedText = loginFailedText,
            bound = bound,
        )
    }
}
