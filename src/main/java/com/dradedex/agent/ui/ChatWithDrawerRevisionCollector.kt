/*
 * Counts flow emissions: each string received increments the shared int state by one, and the
 * string's content is never read.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatWithDrawerRevisionCollector(
    private val revisionDelegate: MutableIntState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val current = revisionDelegate.intValue
        revisionDelegate.intValue = current + 1
    }
}
