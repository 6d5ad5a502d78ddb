/*
 * Supplies a lazy-list item that shows the run trace section for the view model's run id.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun runTraceItem(vm: RunTimelineViewModel): @Composable LazyItemScope.() -> Unit = {
    RunTraceSection(vm.runId)
}
