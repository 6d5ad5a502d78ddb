/*
 * Renders, for one model role, a small tappable chip that shows the chosen reasoning effort, plus
 * a dialog for picking a new level. ReasoningControl looks up the role's config, provider and
 * listed model through ModelSetupUi and asks ReasoningOptions for the levels. It returns early,
 * drawing nothing, whenever one of its checks fails. Picks leave only through onSelect, so the
 * chip and the highlighted option change only once the caller updates ui. The dialog's open flag
 * is local state, and reasoningLabel supplies the text for both the chip and the options.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dradedex.agent.R
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ReasoningOptions
import com.dradedex.agent.settings.RoleChoice
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.SelectChip
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/**
 * A role's reasoning level as a quiet inline chip that opens a dialog listing
 * the role's reasoning levels. Absent when the role isn't pointed anywhere or
 * its provider offers no reasoning options; a role that follows the main model
 * shows a note instead.
 */
@Composable
fun ReasoningControl(
    ui: ModelSetupUi,
    role: ModelRole,
    onSelect: (String?) -> Unit,
) {
    // With no config for the role, the whole control disappears, including the inherit note
    // further down.
    val config = ui.configFor(role) ?: return
    val provider = ui.providerOf(config)
    // listedModel is null when the provider is unknown or doesn't list config.model, and it is
    // passed to ReasoningOptions that way.
    val listedModel = provider?.models?.find { it.id == config.model }
    val options = ReasoningOptions.of(config, listedModel) ?: return
    val chosen = ui.roles.reasoningEffort(role)
    // A saved choice keeps the chip visible even when the level list is empty, so the user can
    // still reset it to the default option.
    if (options.levels.isEmpty() && chosen == null) return

    // The inherit note shows only after the lookups above have passed; a role following the main
    // model with no reasoning options shows nothing.
    if (ui.roles.get(role) == RoleChoice.SameAsMain) {
        FooterNote(stringResource(R.string.model_reasoning_inherit))
        return
    }

    // Keying on role, provider id and model resets the flag when any of them changes, so a model
    // switch closes an open dialog.
    var open by remember(role, config.providerId, config.model) { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .background(HanaTheme.colors.fill, RoundedCornerShape(6.dp))
            .clickable { open = true }
            .padding(horizontal = 9.dp, vertical = 4.5.dp)
            .testTag("reasoning-${role.name.lowercase()}"),
    ) {
        // A null choice reads as the default label inside this formatted string.
        Text(
            stringResource(R.string.model_reasoning_value, reasoningLabel(chosen)),
            color = HanaTheme.colors.accent,
            style = HanaType.hint.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Medium),
        )
    }

    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { open = false }) { Text("Done") } },
            title = { Text(stringResource(R.string.model_reasoning_title, ModelsCopy.roleLabel(role))) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(stringResource(R.string.model_reasoning_note))
                    // This line appears only when options.fromProvider is false.
                    if (!options.fromProvider) {
                        Text(stringResource(R.string.model_reasoning_unknown))
                    }
                    // If the saved level isn't among the current levels, for example "xhigh" saved
                    // while only low, medium and high are offered, no option below is highlighted,
                    // because the loop builds options only from null plus levels.
                    if (chosen != null && chosen !in options.levels) {
                        Text(stringResource(R.string.model_reasoning_unavailable))
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // A null option stands for the provider's default level.
                        for (option in listOf<String?>(null) + options.levels) {
                            // A tap calls onSelect and closes the dialog. The null option gets the
                            // test tag suffix "default".
                            SelectChip(
                                label = reasoningLabel(option),
                                selected = chosen == option,
                                onClick = {
                                    onSelect(option)
                                    open = false
                                },
                                modifier = Modifier.testTag("reasoning-option-${option ?: "default"}"),
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Maps null to the default label and each known effort string to its own string resource. Any
 * other string is shown verbatim, so an unrecognised level from a provider still appears under its
 * raw name.
 */
@Composable
private fun reasoningLabel(effort: String?): String = when (effort) {
    null -> stringResource(R.string.model_reasoning_default)
    "none" -> stringResource(R.string.model_reasoning_none)
    "minimal" -> stringResource(R.string.model_reasoning_minimal)
    "low" -> stringResource(R.string.model_reasoning_low)
    "medium" -> stringResource(R.string.model_reasoning_medium)
    "high" -> stringResource(R.string.model_reasoning_high)
    "xhigh" -> stringResource(R.string.model_reasoning_xhigh)
    "max" -> stringResource(R.string.model_reasoning_max)
    else -> effort
}
