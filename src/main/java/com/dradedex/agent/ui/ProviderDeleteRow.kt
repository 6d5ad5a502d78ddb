package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaIcons

/**
 * 删除行：点击后把 confirmDelete 置为 true，打开删除确认。
 */
internal class ProviderDeleteRow(
    private val colors: HanaColors,
    private val confirmDelete: MutableState<Boolean>,
) : (ColumnScope, Composer, Int) -> Unit {

    override fun invoke(groupCard: ColumnScope, composer: Composer, changedFlags: Int) {
        if ((changedFlags and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -250878798,
                changedFlags,
                -1,
                "com.dradedex.agent.ui.ProviderDetailContent.<anonymous>.<anonymous> (ModelsScreen.kt:669)",
            )
        }
        // The handler is created only when the slot is empty, so it keeps the first confirmDelete
        // state it captured. It only sets that flag to true and performs no deletion itself.
        composer.startReplaceGroup(5004770)
        var rememberedValue = composer.rememberedValue()
        if (rememberedValue == Composer.Empty) {
            rememberedValue = {
                confirmDelete.value = true
            }
            composer.updateRememberedValue(rememberedValue)
        }
        val onClick = rememberedValue as () -> Unit
        composer.endReplaceGroup()
        // Styled as destructive with the trash icon, the bad accent colour and a Bad tile tone. It
        // passes no value slot, so nothing is drawn in that position.
        ListRow(
            leadingIcon = HanaIcons.trash,
            title = ModelsCopy.DELETE,
            subtitle = null,
            clickable = true,
            accent = colors.bad,
            tileTone = TileTone.Bad,
            leadingView = null,
            rowTint = 0L,
            onClick = onClick,
            value = null,
            composer,
            100862982,
            708,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
