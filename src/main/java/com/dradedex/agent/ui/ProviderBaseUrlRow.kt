package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.RowValue

/** BASE_URL 行的 value slot：显示经 [ModelsCopy.shortUrl] 缩短的 base URL。*/
internal class ProviderBaseUrlRow(private val provider: Provider) : (RowScope, Composer, Int) -> Unit {

    /**
     * This follows the same shape as ProviderKindRow. The trace key -717113154 pairs with the
     * BASE_URL row's rememberComposableLambda key in ProviderDetailRows.
     */
    override fun invoke(listRow: RowScope, composer: Composer, changedFlags: Int) {
        if ((changedFlags and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Start and end are each guarded by isTraceInProgress; keep them paired if an early return
        // is added between them.
        if (isTraceInProgress()) {
            traceEventStart(
                -717113154,
                changedFlags,
                -1,
                "com.dradedex.agent.ui.ProviderDetailContent.<anonymous>.<anonymous>.<anonymous> (ModelsScreen.kt:616)",
            )
        }
        RowValue(
            ModelsCopy.shortUrl(provider.baseUrl),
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
