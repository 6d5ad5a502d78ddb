package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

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
) : (ColumnScope, Composer, Int) -> Unit {

    /**
     * Emits four rows in a fixed order: status, KIND, BASE_URL, API Key. Each value slot is
     * remembered under the same key its row class traces with.
     */
    override fun invoke(groupCard: ColumnScope, composer: Composer, changedFlags: Int) {
        if ((changedFlags and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                457358934,
                changedFlags,
                -1,
                "com.dradedex.agent.ui.ProviderDetailContent.<anonymous>.<anonymous> (ModelsScreen.kt:608)",
            )
        }
        // This local is what the remembered click lambda captures.
        val changingKey2 = changingKey
        ListRow(
            leadingIcon = null,
            title = ModelsCopy.STATUS,
            subtitle = null,
            clickable = true,
            accent = 0L,
            tileTone = null,
            leadingView = null,
            rowTint = 0L,
            onClick = null,
            value = rememberComposableLambda(-884759242, true, ProviderStatusRow(state), composer, 54),
            composer,
            805309446,
            500,
        )
        ListRow(
            leadingIcon = null,
            title = ModelsCopy.KIND,
            subtitle = null,
            clickable = false,
            accent = 0L,
            tileTone = null,
            leadingView = null,
            rowTint = 0L,
            onClick = null,
            value = rememberComposableLambda(-1618181089, true, ProviderKindRow(provider), composer, 54),
            composer,
            805306374,
            508,
        )
        ListRow(
            leadingIcon = null,
            title = ModelsCopy.BASE_URL,
            subtitle = null,
            clickable = false,
            accent = 0L,
            tileTone = null,
            leadingView = null,
            rowTint = 0L,
            onClick = null,
            value = rememberComposableLambda(-717113154, true, ProviderBaseUrlRow(provider), composer, 54),
            composer,
            805306374,
            508,
        )
        // The handler is built only when the slot is empty and nothing is compared. It stays bound
        // to the first changingKey instance seen here, and a different MutableState passed in
        // later is not written.
        composer.startReplaceGroup(5004770)
        var rememberedValue = composer.rememberedValue()
        if (rememberedValue == Composer.Empty) {
            rememberedValue = {
                changingKey2.value = true
            }
            composer.updateRememberedValue(rememberedValue)
        }
        val onClick = rememberedValue as () -> Unit
        composer.endReplaceGroup()
        // Of the four rows, only this one receives an onClick, and tapping it sets changingKey to
        // true. Its title is a literal string rather than a ModelsCopy constant.
        ListRow(
            leadingIcon = null,
            title = "API Key",
            subtitle = null,
            clickable = false,
            accent = 0L,
            tileTone = null,
            leadingView = null,
            rowTint = 0L,
            onClick = onClick,
            value = rememberComposableLambda(183954781, true, ProviderKeyRow(ui, provider), composer, 54),
            composer,
            905969718,
            252,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
