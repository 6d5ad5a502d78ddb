/*
 * Cancels the job held in the shared login state, if any, when the enclosing disposable effect is
 * disposed.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class LoginJobDisposer(private val loginJob: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        loginJob.value?.cancel()
    }
}
