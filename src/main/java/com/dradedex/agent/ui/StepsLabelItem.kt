package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.R
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.ui.components.GroupLabel

/** Group label showing the total number of steps. */
internal fun stepsLabelItem(ui: TimelineUi): @Composable LazyItemScope.() -> Unit = {
    GroupLabel(trPlural(R.plurals.timeline_total_steps, (ui as TimelineUi.Ready).steps.size))
}
