/*
 * Supplies the KIND row's value slot by showing the label that ModelsCopy.kindLabel gives for
 * provider.kind as one RowValue.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.RowValue

/**
 * 详情页 KIND 行的 value slot：显示 provider kind 的标签。
 */
internal class ProviderKindRow(private val provider: Provider) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(listRow: RowScope) {
        // The listRow scope is unused, so only provider.kind affects the output.
        RowValue(
            ModelsCopy.kindLabel(provider.kind)
        )
    }
}
