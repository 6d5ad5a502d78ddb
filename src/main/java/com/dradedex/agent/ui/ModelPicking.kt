package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.CapabilityTag
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.InputRow
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowActions
import com.dradedex.agent.ui.components.TagTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

/** One model in a role's pick list: its name, its [tags], a slot [badge] and a check when [selected]. */
@Composable
internal fun ModelPickRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    first: Boolean,
    badge: String?,
    tags: @Composable RowScope.() -> Unit,
) {
    ListRow(
        title = label,
        first = first,
        highlighted = selected,
        onClick = onClick,
        modifier = Modifier.testTag("pick-$label"),
        trailing = {
            tags()
            if (badge != null) CapabilityTag(badge, TagTone.Accent)
            if (selected) Icon(HanaIcons.check, contentDescription = null, tint = HanaTheme.colors.accent)
        },
    )
}

/**
 * A model typed by hand for [provider], for servers that list none or not the wanted one; [state]
 * is the test of the typed model (running or failed), and [onPick] gets the trimmed name.
 */
@Composable
internal fun ManualModel(provider: Provider, state: ListState?, listEmpty: Boolean, onPick: (String) -> Unit) {
    var name by rememberSaveable(provider.id) { mutableStateOf("") }
    val running = state == ListState.Running
    InputRow(
        label = MANUAL_LABEL,
        value = name,
        onChange = { name = it },
        hint = if (listEmpty) ModelsCopy.NO_LIST_NOTE else null,
        mono = true,
        modifier = Modifier.testTag("manual-model-${provider.id}"),
    )
    RowActions {
        HanaButton(
            text = if (running) ModelSetupCopy.TESTING else MANUAL_USE,
            onClick = { onPick(name.trim()) },
            kind = ButtonKind.Tonal,
            size = ButtonSize.Small,
            enabled = !running && name.isNotBlank(),
        )
    }
    (state as? ListState.Failed)?.let { FooterNote(it.message, color = HanaTheme.colors.bad) }
}

private const val MANUAL_LABEL = "Model name"
private const val MANUAL_USE = "Use this model"
