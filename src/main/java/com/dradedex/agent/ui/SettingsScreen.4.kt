package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

/**
 * Two equal-width tiles (each weighted 1f) split the row.
 */
@Composable
private fun SettingsBentoHero(
    model: String?,
    status: SystemStatus,
    onModel: () -> Unit,
    onPhone: () -> Unit,
) {
    val tokens = HanaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BentoSettingTile(
            icon = HanaIcons.spark,
            label = stringResource(R.string.settings_model),
            value = model ?: stringResource(R.string.settings_not_set),
            modifier = Modifier.weight(1f),
            onClick = onModel,
            trailing = {
                Icon(HanaIcons.chevron, null, modifier = Modifier.size(14.dp), tint = tokens.ink3)
            },
        )
        // Phone operations need API 31+, a running built-in shell and the accessibility service.
        val ready = status.sdkInt >= 31 &&
            status.builtinShell == BuiltinShellStatus.Running &&
            status.accessibility == AccessibilityState.On
        BentoSettingTile(
            icon = HanaIcons.phone,
            label = stringResource(R.string.settings_phone_ops),
            value = if (ready) stringResource(R.string.pill_available) else stringResource(R.string.pill_needs_attention),
            modifier = Modifier.weight(1f),
            onClick = onPhone,
            trailing = {
                when {
                    // Checked before the other branches so a device below API 31 gets a neutral
                    // Unsupported pill instead of a Warn pill it cannot resolve. `ready` already
                    // requires API 31+, so removing this branch would send old devices to the else
                    // branch.
                    status.sdkInt < 31 -> StatusPill(stringResource(R.string.pill_unsupported), PillTone.Neutral)
                    ready -> StatusPill(stringResource(R.string.pill_available), PillTone.Ok)
                    else -> StatusPill(stringResource(R.string.pill_needs_attention), PillTone.Warn)
                }
            },
        )
    }
}

@Composable
fun SysRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    val tokens = HanaTheme.colors
    // Order matters. `clickable` comes before `padding` and `height`, so the tap area covers the
    // full row, padding included.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .background(tokens.card)
        .height(HanaTheme.touch.min)
        .padding(horizontal = 12.dp)

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = HanaTheme.typography.bodyDefault,
            color = tokens.ink,
        )
        // Weighted spacer pushes the value to the trailing edge.
        Spacer(Modifier.weight(1f))
        // Accent colour appears only when `onClick` is set, marking the row as tappable. `maxLines
        // = 1` keeps long values from growing past the fixed touch height.
        Text(
            text = value,
            style = HanaTheme.typography.label,
            color = if (onClick != null) tokens.accent else tokens.ink3,
            maxLines = 1,
        )
    }
}
