package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.settings.ProviderPresets
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.SelectChip
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

// This file holds one part of the top-level functions of ModelSetupScreen.kt.
// This part draws the add-provider form: its header, the collapsible preset
// chips, the notices, the test and save buttons, and the untested-save dialog.
// Used here, declared elsewhere in the file:
// private fun FreeModelsBentoSelector(preset: String, onSelect: (String) -> Unit)
// private fun FreeModelGuideNotice(preset: String)
// private fun PresetSuggestion(form: AddForm, label: String, onClick: () -> Unit)

@Composable
private fun AddProviderForm(
    ui: ModelSetupUi,
    actions: ModelSetupActions,
) {
    val colors = HanaTheme.colors
    val context = LocalContext.current
    val form = ui.form
    // Created here and handed to AddProviderFormSection, so the section's flag lives as long as
    // this form. It starts false and, unlike the expand state, is lost on configuration change.
    val formSectionState = remember { mutableStateOf(false) }
    var confirmUntested by remember { mutableStateOf(false) }
    // Must list the same labels as the check in the preset loop, or the header text and the chip
    // behaviour will disagree about which presets are free.
    val freePresetSelected = form.preset == "AMD (中国站)" || form.preset == "Agnes AI (中国站)"
    // Only the first value depends on the preset: the list starts collapsed when a free channel is
    // already chosen. Later changes come only from the toggle row and the free-channel picks.
    // rememberSaveable keeps the choice across configuration changes.
    var allPresetsExpanded by rememberSaveable { mutableStateOf(!freePresetSelected) }

    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupLabel(ModelsCopy.ADD_PROVIDER, Modifier.weight(1f))
        // With no saved providers there is nothing to go back to, so Cancel is hidden and the form
        // cannot be closed this way.
        if (ui.providers.isNotEmpty()) {
            Text(
                ModelSetupCopy.CANCEL,
                modifier = Modifier.clickable(onClick = actions.closeForm)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                color = colors.accent,
                fontSize = 13.sp,
            )
        }
    }

    // Free channels shown as a bento grid; picking one collapses the full preset list.
    FreeModelsBentoSelector(form.preset) {
        actions.selectPreset(it)
        allPresetsExpanded = false
    }

    val presetSectionShape = RoundedCornerShape(12.dp)
    // Modifier order matters: clip comes before clickable so the ripple stays inside the rounded
    // card, and the inner padding comes after clickable so the whole card toggles the list.
    Row(
        cardSurface(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 10.dp),
            colors,
            presetSectionShape,
        ).border(0.5.dp, colors.edge, presetSectionShape)
            .clip(presetSectionShape)
            .clickable { allPresetsExpanded = !allPresetsExpanded }
            .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                Modifier
                    .size(28.dp)
                    .background(colors.fill, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(HanaIcons.key, null, Modifier.size(15.dp), colors.ink2)
            }
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                // The header text follows the selected preset, not the expand state; only the
                // trailing label and icon follow the expand state.
                if (freePresetSelected) {
                    Text("使用其他服务商", style = HanaType.bodyStrong.copy(fontSize = 13.sp), color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("可选 DeepSeek、Kimi、通义等 24 家", style = HanaType.caption.copy(fontSize = 11.5.sp), color = colors.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "当前选择 · ${form.preset}",
                            style = HanaType.bodyStrong.copy(fontSize = 13.5.sp),
                            color = colors.ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        StatusPill("自备 Key", PillTone.Neutral)
                    }
                    Text("点击可随时收起或切换其他服务商", style = HanaType.caption.copy(fontSize = 11.5.sp), color = colors.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(colors.fill)
                .padding(horizontal = 9.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(if (allPresetsExpanded) "收起" else "展开", fontSize = 11.5.sp, color = colors.ink2, fontWeight = FontWeight.Medium)
            Icon(if (allPresetsExpanded) HanaIcons.up else HanaIcons.chevron, null, Modifier.size(11.dp), colors.ink3)
        }
    }

    if (allPresetsExpanded) {
        // Account sign-in entries come before the key presets.
        AccountSignInGroup(ui, actions.openSignIn, actions.openProvider)

        GroupLabel(ModelsCopy.KEY_GROUP)
        FlowRow(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (preset in ProviderPresets.all) {
                // Keep in step with freePresetSelected above; a label added in only one place gets
                // a gift chip without the guide notice, or the reverse.
                val isFreeProvider = preset.label == "AMD (中国站)" || preset.label == "Agnes AI (中国站)"
                SelectChip(
                    if (preset == ProviderPresets.custom) stringResource(R.string.preset_custom) else if (isFreeProvider) "🎁 ${preset.label}" else preset.label,
                    selected = form.preset == preset.label,
                    onClick = {
                        actions.selectPreset(preset.label)
                        if (isFreeProvider) allPresetsExpanded = false
                    },
                    modifier = Modifier.testTag("preset-${preset.label}"),
                )
            }
        }
    }

    if (freePresetSelected) {
        FreeModelGuideNotice(form.preset)
    }

    GroupCard {
        AddProviderFormSection(form, actions, colors, formSectionState)
    }

    // Manual model entry toggle; hidden when the preset has no model list.
    if (!form.noList) {
        Text(
            if (form.manual) ModelSetupCopy.MANUAL_OFF else ModelSetupCopy.MANUAL_ON,
            modifier = Modifier
                .padding(start = 16.dp, top = 8.dp)
                .clickable { actions.setManual(!form.manual) }
                .padding(vertical = 4.dp)
                .testTag("setup-manual-model"),
            color = colors.accent,
            fontSize = 13.sp,
        )
    }
    // Same noList guard as the toggle, so the note never appears without the toggle that explains
    // it.
    if (form.manual && !form.noList) {
        FooterNote(ModelSetupCopy.MANUAL_NOTE, Modifier.testTag("setup-manual-note"))
    }

    // URL problems are shown only where the user can edit the URL and has typed one.
    form.urlProblem?.takeIf { form.urlEditable && form.baseUrl.isNotBlank() }
        ?.let { FooterNote(it, color = colors.bad) }

    // Offers the suggested preset, if there is one.
    form.suggestedPreset?.let { preset ->
        val label = preset.label
        PresetSuggestion(
            form,
            label,
        ) {
            actions.selectPreset(label)
        }
    }

    if (form.noList) {
        FooterNote(
            if (form.isCustom) ModelSetupCopy.NO_LIST_CUSTOM else ModelSetupCopy.NO_LIST_PRESET,
            Modifier.testTag("setup-no-list"),
        )
    }
    if (form.isSelfHosted) {
        FooterNote(ModelSetupCopy.SELF_HOSTED_NOTE, Modifier.testTag("setup-self-hosted"))
    }
    form.unencryptedWarning?.let {
        FooterNote(it, Modifier.testTag("setup-url-unencrypted"), color = colors.warn)
    }

    // Stays pressable while Running only if canTest allows it; the label alone shows the test is
    // in progress.
    HanaButton(
        if (form.test == ListState.Running) ModelSetupCopy.TESTING else ModelSetupCopy.TEST_AND_SAVE,
        actions.testAndSave,
        Modifier.fillMaxWidth().padding(top = 2.dp).testTag("setup-test"),
        kind = ButtonKind.Secondary,
        size = ButtonSize.Medium,
        enabled = form.canTest,
    )
    (form.test as? ListState.Failed)?.let {
        Text(
            ModelSetupCopy.failed(it.message),
            modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp)
                .testTag("setup-test-failed"),
            color = colors.bad,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
    // This button never saves directly; it only opens the confirmation dialog below.
    HanaButton(
        ModelSetupCopy.SAVE_UNTESTED,
        { confirmUntested = true },
        Modifier.fillMaxWidth().padding(top = 6.dp).testTag("setup-save-untested"),
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
        enabled = form.canSaveUntested,
    )

    if (confirmUntested) {
        // The flag is cleared before saveUntested runs, so the dialog closes even if the save
        // changes or removes this form. Dismissing or cancelling saves nothing. Plain remember
        // means a configuration change also closes the dialog.
        AlertDialog(
            onDismissRequest = { confirmUntested = false },
            title = { Text(ModelSetupCopy.CONFIRM_UNTESTED_TITLE) },
            text = { Text(ModelSetupCopy.CONFIRM_UNTESTED_BODY) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmUntested = false
                        actions.saveUntested()
                    },
                ) {
                    Text(ModelSetupCopy.CONFIRM_UNTESTED_OK)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmUntested = false }) {
                    Text(ModelSetupCopy.CANCEL)
                }
            },
        )
    }

    // Shown in every state, after the buttons.
    FooterNote(
        ModelSetupCopy.TEST_NOTE,
        Modifier.padding(top = 6.dp),
    )
}
