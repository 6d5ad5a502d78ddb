package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ModelContextSettings
import com.dradedex.agent.settings.RoleChoice
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import java.util.Locale

@Composable
fun ModelContextControl(
    ui: ModelSetupUi, role: ModelRole, onSave: (String, ModelContextSettings) -> Boolean,
) {
    // Parses a field's text; anything that is not a positive number counts as unset.
    fun String.positiveInt(): Int? = trim().toIntOrNull()?.takeIf { it > 0 }

    // Only roles set to a specific model get this control.
    if (ui.roles[role] !is RoleChoice.Model) return
    val config = ui.configFor(role) ?: return
    val provider = ui.providerOf(config)
    // With no provider, or no stored entry for this model, the draft starts from default settings.
    val settings = provider?.contextSettings?.get(config.model) ?: ModelContextSettings()
    // Keyed on config.id, so switching the role to another config resets this to closed.
    var open by rememberSaveable(config.id) { mutableStateOf(false) }
    val roleName = role.name.lowercase(Locale.ROOT)
    Box(
        Modifier
            .background(HanaTheme.colors.fill, RoundedCornerShape(6.dp))
            .clickable { open = true }
            .padding(horizontal = 9.dp, vertical = 4.5.dp)
            .testTag("context-$roleName"),
        Alignment.TopStart,
    ) {
        Text(
            stringResource(R.string.model_context_title),
            style = HanaType.hint.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Medium),
            color = HanaTheme.colors.accent,
        )
    }
    // The field state below exists only while the dialog is open, so closing it drops unsaved text
    // and reopening seeds it again from the stored settings.
    if (!open) return
    var windowText by rememberSaveable(config.id) {
        mutableStateOf(settings.windowTokens?.toString().orEmpty())
    }
    var triggerText by rememberSaveable(config.id) {
        mutableStateOf(settings.triggerTokens?.toString().orEmpty())
    }
    // Plain remember, so the failure notice is not restored after the activity is recreated.
    var saveFailed by remember { mutableStateOf(false) }
    val draft = ModelContextSettings(windowText.positiveInt(), triggerText.positiveInt())
    val modelWindow = config.capabilities.contextTokens
    val limits = draft.limits(modelWindow)
    // Blank leaves the window unset; only non-blank text that is not a positive number is an
    // error.
    val invalidWindow = windowText.isNotBlank() && draft.windowTokens == null
    // A trigger is also rejected when the limits would not keep it as entered.
    val invalidTrigger = triggerText.isNotBlank() &&
        (draft.triggerTokens == null || !invalidWindow && draft.triggerTokens != limits.trigger)
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(
                {
                    // On failure the dialog stays open with its text so the user can retry; any
                    // edit clears the notice.
                    if (onSave(config.id, draft)) open = false else saveFailed = true
                },
                enabled = !invalidWindow && !invalidTrigger,
            ) { Text(stringResource(R.string.save)) }
        },
        modifier = Modifier.imePadding(),
        dismissButton = {
            TextButton({ open = false }) { Text(stringResource(R.string.done)) }
        },
        title = { Text(stringResource(R.string.model_context_title)) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(config.model)
                Text(stringResource(R.string.model_context_note))
                OutlinedTextField(
                    windowText, { windowText = it; saveFailed = false },
                    Modifier.fillMaxWidth().testTag("context-window"),
                    singleLine = true, isError = invalidWindow, label = {
                        Text(stringResource(R.string.model_context_window))
                    },
                    placeholder = { Text(modelWindow.toString()) },
                    supportingText = if (invalidWindow) {
                        { Text(stringResource(R.string.model_context_invalid)) }
                    } else {
                        null
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(
                    triggerText, { triggerText = it; saveFailed = false },
                    Modifier.fillMaxWidth().testTag("context-trigger"),
                    singleLine = true, isError = invalidTrigger,
                    label = { Text(stringResource(R.string.model_context_trigger)) },
                    placeholder = { Text(limits.trigger.toString()) },
                    supportingText = {
                        Text(
                            if (invalidTrigger && !invalidWindow) {
                                // Reached only when the window parses, so limits.window reflects
                                // the entered window.
                                stringResource(R.string.model_context_trigger_max, limits.window)
                            } else if (invalidTrigger) {
                                stringResource(R.string.model_context_invalid)
                            } else {
                                stringResource(R.string.model_context_trigger_hint)
                            },
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Effective limits are shown only when both fields resolve to something usable; a
                // blank trigger shows the trigger the limits derive on their own.
                if (!invalidWindow && (triggerText.isBlank() || draft.triggerTokens != null)) {
                    Text(
                        stringResource(
                            R.string.model_context_effective, limits.window, limits.trigger,
                        ),
                        Modifier.testTag("context-effective"),
                    )
                }
                // Clears the drafts only; stored settings change only when Save succeeds.
                TextButton({ windowText = ""; triggerText = ""; saveFailed = false }) {
                    Text(stringResource(R.string.model_context_reset))
                }
                if (saveFailed) {
                    Text(
                        stringResource(R.string.model_context_save_failed),
                        color = HanaTheme.colors.bad,
                    )
                }
            }
        },
    )
}
