package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.ListRow

/**
 * [ProviderDetailContent] 的 GroupCard 内容 slot —— 状态 / KIND / BASE_URL / API Key 四行 ListRow。
 * 点击 API Key 行会把 changingKey 置为 true。
 */
internal class ProviderDetailRows(
    private val state: ListState,
    private val provider: Provider,
    private val changingKey: MutableState<Boolean>,
    private val ui: ModelSetupUi,
) {

    /**
     * Emits four rows in a fixed order: status, KIND, BASE_URL, API Key.
     */
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        ListRow(title = ModelsCopy.STATUS, first = true, rowValue = { ProviderStatusRow(state) })
        ListRow(title = ModelsCopy.KIND, rowValue = { ProviderKindRow(provider).invoke(this) })
        ListRow(title = ModelsCopy.BASE_URL, rowValue = { ProviderBaseUrlRow(provider).invoke(this) })
        // The handler is built once and nothing is compared. It stays bound to the first
        // changingKey instance seen here, and a different MutableState passed in later is not
        // written.
        val onClick = remember { { changingKey.value = true } }
        // Of the four rows, only this one receives an onClick, and tapping it sets changingKey to
        // true. Its title is a literal string rather than a ModelsCopy constant.
        ListRow(title = "API Key", onClick = onClick, rowValue = { ProviderKeyRow(ui, provider).invoke(this) })
    }
}
