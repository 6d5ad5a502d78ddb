package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

/**
 * Writing state.value through these helpers makes any composable that read it recompose.
 */
internal fun readAddProviderState111(state: MutableState<Boolean>): Boolean = state.value
internal fun writeAddProviderState112(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAddProviderState114(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddProviderState115(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAddProviderState118(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddProviderState119(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Row of two free-provider cards; the card whose provider name equals [selected] is highlighted,
 * and tapping a card reports its provider name through [onSelect].
 */
@Composable
private fun FreeModelsBentoSelector(
    selected: String,
    onSelect: (String) -> Unit
) {
    HanaTheme.colors
    GroupLabel("推荐免费服务商 (0 成本免翻墙)")
    // Each card has weight 1f, so the two cards split the width left after the 10dp gap equally.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Highlighting relies on exact string equality with selected, so the compared name and the
        // name passed to onSelect must stay identical.
        FreeBentoCard(
            modifier = Modifier.weight(1f),
            title = "AMD (中国站)",
            subtitle = "104万Token · 高并发",
            badge = "完全免费",
            selected = selected == "AMD (中国站)",
            icon = HanaIcons.spark,
            onClick = { onSelect("AMD (中国站)") }
        )
        // The card shows a short title, but selection uses the full provider name.
        FreeBentoCard(
            modifier = Modifier.weight(1f),
            title = "Agnes AI",
            subtitle = "全模态看图 · 智能体优选",
            badge = "完全免费",
            selected = selected == "Agnes AI (中国站)",
            icon = HanaIcons.globe,
            onClick = { onSelect("Agnes AI (中国站)") }
        )
    }
}
