package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaColors

import kotlin.collections.take

/**
 * 「模型」GroupCard 体内容：前 3 个 [ModelRow]，超过 3 个时再补一行 [ModelsCopy.viewAll] 的 [ListRow]。
 */
internal class ProviderModelsRows(
    private val list: List<ModelOption>,
    private val colors: HanaColors,
    private val actions: ProviderDetailActions,
    private val ui: ModelSetupUi,
    private val provider: Provider,
    private val using: MutableState<ModelOption?>,
) : (ColumnScope, Composer, Int) -> Unit {

    /**
     * Shows at most three models plus an optional view-all row; an empty list emits nothing.
     */
    override fun invoke(groupCard: ColumnScope, composer: Composer, changedFlags: Int) {
        if ((changedFlags and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -975531516,
                changedFlags,
                -1,
                "com.dradedex.agent.ui.ProviderDetailContent.<anonymous>.<anonymous> (ModelsScreen.kt:637)",
            )
        }
        // One replace group wraps the whole loop, and each iteration opens and closes its own
        // inner group. This keeps starts and ends balanced for zero to three items.
        composer.startReplaceGroup(-1182914880)
        val iterator = list.take(3).iterator()
        var count = 0
        while (iterator.hasNext()) {
            val next = iterator.next()
            val nextCount = count + 1
            val model = next
            val rolesOf = ui.rolesOf(provider.id, model.id)
            // Only the first model row gets isFirst = true; count is used for nothing else.
            val isFirst = count == 0
            composer.startReplaceGroup(-1633490746)
            // The handler is rebuilt whenever the model instance changes, so each row sets using
            // to its own model rather than one cached from an earlier list.
            val changed = composer.changedInstance(model)
            var rememberedValue = composer.rememberedValue()
            if (changed || rememberedValue == Composer.Empty) {
                val using2 = using
                rememberedValue = {
                    using2.value = model
                }
                composer.updateRememberedValue(rememberedValue)
            }
            val onClick = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            ModelRow(
                model,
                rolesOf,
                isFirst,
                onClick,
                composer,
                0,
            )
            count = nextCount
        }
        composer.endReplaceGroup()
        // With 5 models, three rows show followed by viewAll(5); with exactly 3, no extra row
        // appears.
        if (list.size > 3) {
            ListRow(
                leadingIcon = null,
                title = ModelsCopy.viewAll(list.size),
                subtitle = null,
                clickable = false,
                accent = colors.accent,
                tileTone = null,
                leadingView = null,
                rowTint = 0L,
                onClick = actions.showAll,
                value = `ComposableSingletons$ModelsScreenKt`.`lambda$36407465`,
                composer,
                805306374,
                236,
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
