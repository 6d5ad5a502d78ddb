/*
 * Turns off auto-connect and clears the stored account on the IO dispatcher, then marks the screen
 * unbound. A failure sets the error text instead, and the busy flag is cleared on every path.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import com.dradedex.agent.wechat.WechatRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unbindWechat(
    actionFailedText: String,
    runtime: WechatRuntime,
    bound: MutableState<Boolean>,
    actionError: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { runtime.setAutoConnect(false); runtime.clearAccount() }
        bound.value = false
    } catch (caught: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failed action.
        throw caught
    } catch (_: Exception) {
        actionError.value = actionFailedText
    } finally {
        actionBusy.value = false
    }
}
