/*
 * Supplies the BASE_URL row's value slot by showing the provider's base URL, shortened through
 * ModelsCopy.shortUrl, as a single RowValue.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.RowValue

/** BASE_URL 行的 value slot：显示经 [ModelsCopy.shortUrl] 缩短的 base URL。*/
internal class ProviderBaseUrlRow(private val provider: Provider) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(listRow: RowScope) {
        // The listRow scope is not used, so the output depends only on provider.baseUrl.
        RowValue(
            ModelsCopy.shortUrl(provider.baseUrl)
        )
    }
}
