package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowChevron

/** The trailing chevron of the settings rows that open a page and show no value. */
internal val memoryTrailing: @Composable RowScope.() -> Unit = { RowChevron() }
internal val recoveryTrailing: @Composable RowScope.() -> Unit = { RowChevron() }
internal val developerTrailing: @Composable RowScope.() -> Unit = { RowChevron() }
