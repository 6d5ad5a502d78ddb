package com.dradedex.agent.task

import com.dradedex.agent.cap.web.KeptPage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// A null before any page was seen is skipped: only a page going away is
// passed on to the service.
internal class KeptPageCollector<T>(
    private val had: Ref.BooleanRef,
    private val service: TaskService
) : FlowCollector<KeptPage?> {
    override suspend fun emit(value: KeptPage?) {
        if (value == null && !had.element) return
        // had tracks whether a page is showing, so a second null in a row is skipped too.
        had.element = value != null
        service.onKeptPage(value)
    }
}
