/*
 * Copies each collected Boolean into shellUp; because it is a StateFlow, a repeated value does not
 * notify its collectors again.
 */
package com.dradedex.agent.task

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class TaskRunShellUpCollector(private val shellUp: MutableStateFlow<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        shellUp.value = value
    }
}
