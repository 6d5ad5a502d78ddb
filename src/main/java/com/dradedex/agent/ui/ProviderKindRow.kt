package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.RowValue

/**
 * 详情页 KIND 行的 value slot：显示 provider kind 的标签。
 */
internal class ProviderKindRow(private val provider: Provider) : (RowScope, Composer, Int) -> Unit {

    /**
     * The trace key -1618181089 matches the key ProviderDetailRows passes to
     * rememberComposableLambda for this slot, so keep both in step.
     */
    override fun invoke(listRow: RowScope, composer: Composer, changedFlags: Int) {
        // The group is skipped only when bit 0 of changedFlags is clear, bit 4 is set and the
        // composer reports skipping.
        if ((changedFlags and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1618181089,
                changedFlags,
                -1,
                "com.dradedex.agent.ui.ProviderDetailContent.<anonymous>.<anonymous>.<anonymous> (ModelsScreen.kt:615)",
            )
        }
        RowValue(
            ModelsCopy.kindLabel(provider.kind),
            null,
            composer,
            0,
            2,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
