package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

/**
 * API Key 行的 value slot —— 在 ListRow 的 composable-lambda slot 里吐两行 RowValue：
 *
 * - 第一行：keyCount > 1 显示「已配置双 Key (N 个)」tone=Ok；否则 keyed contains id
 *   ? KEY_SAVED (Plain) : KEY_NONE (Plain)。
 * - 第二行：[ModelsCopy.CHANGE]，tone=Link。
 */
internal class ProviderKeyRow(
    private val ui: ModelSetupUi,
    private val provider: Provider,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(listRow: RowScope) {
        // keyCount takes precedence. Above 1, the first line reads e.g. "已配置双 Key (2 个)" with Ok
        // tone. At 0 or 1 it falls back to membership in ui.keyed, always with Plain tone.
        val keyCount = ui.keyCount(provider.id)
        RowValue(
            if (keyCount > 1) "已配置双 Key ($keyCount 个)" else if (ui.keyed.contains(provider.id)) ModelsCopy.KEY_SAVED else ModelsCopy.KEY_NONE,
            if (keyCount > 1) ValueTone.Ok else ValueTone.Plain
        )
        // The CHANGE link is emitted on every pass, after the status text, in Link tone.
        RowValue(ModelsCopy.CHANGE, ValueTone.Link)
    }
}
