/*
 * Callback that cancels the wrapped OkHttp call whatever cause it receives.
 */
package com.dradedex.agent.mcp

import okhttp3.Call

internal class CallCancelHandler(
    private val call: Call,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
