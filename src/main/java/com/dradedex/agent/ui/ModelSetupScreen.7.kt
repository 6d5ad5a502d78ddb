package com.dradedex.agent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.theme.HanaTheme

@Composable
private fun PresetSuggestion(form: AddForm, presetName: String, onUsePreset: () -> Unit) {
    val colors = HanaTheme.colors
    FooterNote(
        text = ModelSetupCopy.presetSuggestion(form),
        modifier = Modifier.padding(top = 2.dp).testTag("setup-preset-hint"),
        color = colors.warn,
    )
    Text(
        ModelSetupCopy.usePreset(presetName),
        color = colors.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier =
            Modifier.padding(start = 16.dp, bottom = 12.dp)
                .clickable { onUsePreset() }
                .testTag("setup-use-preset")
                .padding(vertical = 4.dp),
    )
}

@Composable
private fun ChatGptWelcome(onDismiss: () -> Unit) {
    // Back, outside taps and the OK button all call onDismiss, so every way out closes the dialog
    // the same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(ModelSetupCopy.welcomeOk) } },
        title = { Text(ModelSetupCopy.welcomeTitle) },
        text = {
            Text(
                ModelSetupCopy.welcomeBody,
                fontSize = 14.sp,
            )
        },
    )
}

/** True when the name of the provider configured for this role contains "AMD" or "Agnes". */
private fun isRoleFree(ui: ModelSetupUi, role: ModelRole): Boolean {
    val config = ui.configFor(role) ?: return false
    // If several providers share an id, only the first one counts.
    val provider = ui.providers.firstOrNull { it.id == config.providerId }
    // The match is case-sensitive, and a missing provider gives an empty name, which yields false.
    return provider?.name.orEmpty().let { "AMD" in it || "Agnes" in it }
}
