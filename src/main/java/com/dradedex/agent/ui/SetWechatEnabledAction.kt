/*
 * Runs the auto-connect change for the enabled switch on the IO dispatcher and turns any failure
 * other than cancellation into the supplied failure text in actionError. actionBusy is set back to
 * false however the call ends.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import com.dradedex.agent.wechat.WechatRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WechatSettingScreenSetEnabledAction(
    private val actionFailedText: String,
    private val runtime: WechatRuntime,
    private val target: Boolean,
    private val actionError: MutableState<String?>,
    private val actionBusy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) {
                runtime.setAutoConnect(target)
            }
        } catch (e: CancellationException) {
            // Cancellation propagates; other failures are shown as the action error.
            throw e
        } catch (e: Exception) {
            actionError.value = actionFailedText
        } finally {
            // This runs after success, failure and cancellation alike, so the switch that reads
            // actionBusy is never left locked.
            actionBusy.value = false
        }
    }
}
