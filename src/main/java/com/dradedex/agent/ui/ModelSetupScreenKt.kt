package com.dradedex.agent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

@Composable
private fun ProvidersSection(ui: ModelSetupUi, actions: ModelSetupActions) {
    val c = HanaTheme.colors
    if (ui.providers.isNotEmpty()) {
        GroupLabel(ModelsCopy.PROVIDERS)
        GroupCard {
            // A signed-out provider shows the sign-out line instead of its listing and roles.
            ui.providers.forEachIndexed { i, p ->
                val sub = if (ui.signedOut(p)) ModelsCopy.CHATGPT_SIGNED_OUT
                else ModelsCopy.providerLine(p, ui.listing[p.id], ui.rolesOf(p))
                // Tagged unverified when any item is unverified, or when the provider is untested
                // yet already holds a role.
                ProviderRow(p, sub, first = i == 0,
                    tag = ModelsCopy.UNVERIFIED.takeIf { ui.unverified(p).isNotEmpty() || (ui.untested(p) && ui.rolesOf(p).isNotEmpty()) },
                    onClick = { actions.openProvider(p.id) })
            }

            // Hidden while the form is open.
            if (!ui.showForm) {
                ListRow(HanaIcons.plus, ModelsCopy.ADD_PROVIDER, tone = TileTone.Accent, tint = c.accent,
                    onClick = actions.openForm)
            }
        }
    }
    ui.probeNote?.let { FooterNote(it, Modifier.testTag("setup-probe-note"), color = c.warn) }
    // Offered only when a probe pick exists and no main role is set.
    if (ui.pickToProbe != null && ui.roles.main == null) {
        // The vertical padding comes after clickable, so it enlarges the tap area. The outer start
        // and bottom padding stays outside it.
        Text(
            ModelSetupCopy.PICK_MAIN, color = c.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 16.dp, bottom = 12.dp)
                .clickable { actions.pickRole(ModelRole.Main) }
                .testTag("setup-pick-main").padding(vertical = 4.dp))
    }

    if (ui.showForm) {
        AddProviderForm(ui, actions)
    }

    // Shown even when no providers exist.
    FooterNote(ModelsCopy.KEY_NOTE)
}
