package com.dradedex.agent

import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Chat is enabled whenever the sandbox status is anything but
 *  [SandboxStatus.Unsupported]. */
internal class ChatEnabledFlow(private val source: Flow<SandboxStatus>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every source status emits, so equal values can repeat, and each collector collects
        // source again.
        source.collect { collector.emit(it !is SandboxStatus.Unsupported) }
    }
}
