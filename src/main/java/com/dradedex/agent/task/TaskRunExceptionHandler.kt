package com.dradedex.agent.task

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs failed task side jobs instead of letting them crash the process.
 */
class TaskRunExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Logs the failure with its stack trace under HanaTask; the exception is not rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.w("HanaTask", "task side job failed", exception)
    }
}
