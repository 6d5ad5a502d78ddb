/*
 * Builds the model setup screen: a title bar with a back action above a scrolling list of four
 * fixed cards (vault link, model catalog entry, per-role settings, memory toggle). The screen
 * holds no state of its own. Everything shown comes from `ModelSetupUi`, and every user action is
 * passed up through the callbacks. Both the system back gesture and the title bar's leading action
 * call the same `onBack`.
 */
package com.dradedex.agent.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ModelContextSettings
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType


/**
 * `onRoleContext` and `onSpeechClick` may be null. When `onRoleContext` is null, context changes
 * are reported as not applied, and `onSpeechClick` is passed to `RolesSection` as it stands.
 */
@Composable
fun ModelSetupScreen(
    ui: ModelSetupUi,
    onBack: () -> Unit,
    onOpenVault: () -> Unit,
    onRoleClick: (ModelRole) -> Unit,
    onRoleReasoning: (ModelRole, String) -> Unit,
    onRoleContext: ((ModelRole, String, ModelContextSettings) -> Boolean)?,
    onMemoryToggle: (Boolean) -> Unit,
    onSpeechClick: (() -> Unit)? = null,
) {
    val colors = HanaShell.colors

    // Intercepts the system back press so it ends in the same `onBack` as the bar's chevron,
    // giving both exits one behaviour.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()
    ) {
        TabTitleBar(
            title = stringResource(R.string.nav_models),
            leading = BarAction(
                HanaIcons.chevron, stringResource(R.string.common_back),
                onBack, flipped = true,
            ),
        )

        Box(modifier = Modifier.fillMaxSize()) {
            // The fixed bottom padding keeps the last card clear of the screen edge, and
            // `spacedBy` adds the gap between cards.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 2.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Each item has a constant key, so the four cards keep their identity, and any
                // remembered state, across recompositions.
                item(key = "vault_link") {
                    VaultEntryCard(onOpenVault = onOpenVault)
                }
                item(key = "catalog_link") {
                    ModelCatalogEntryCard(ui, stringResource(R.string.models_row_main), onRoleClick = onRoleClick)
                }
                item(key = "roles") {
                    RolesSection(
                        ui = ui,
                        onRoleClick = onRoleClick,
                        onRoleReasoning = { r, s -> onRoleReasoning(r, s); s },
                        onSpeechClick = onSpeechClick,
                        onContextChange = { k, s -> onRoleContext?.invoke(ModelRole.Main, k, s) == true },
                    )
                }
                // The switch shows `ui.memoryOn`, so it only moves once the caller updates `ui`
                // after `onMemoryToggle`.
                item(key = "memory") {
                    MemorySection(
                        on = ui.memoryOn,
                        onToggle = onMemoryToggle,
                    )
                }
            }
        }
    }
}

