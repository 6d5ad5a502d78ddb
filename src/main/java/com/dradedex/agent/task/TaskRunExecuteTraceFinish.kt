/*
 * Exposes TraceStore.finish as a plain function value for callers that end a trace.
 */
package com.dradedex.agent.task

import com.dradedex.agent.core.trace.RunTrace
import com.dradedex.agent.core.trace.TraceStore

internal fun finishTrace(store: TraceStore): (RunTrace) -> Unit = store::finish
