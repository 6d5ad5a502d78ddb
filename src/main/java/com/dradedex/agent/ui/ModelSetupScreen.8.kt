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

@Composable
fun ModelSetupScreen(
    ui: ModelSetupUi,
    onBack: () -> Unit,
    onRoleClick: (ModelRole) -> Unit,
    onRoleReasoning: (ModelRole, String) -> Unit,
    onRoleContext: ((ModelRole, String, ModelContextSettings) -> Boolean)?,
    onMemoryToggle: (Boolean) -> Unit,
    onSpeechClick: (() -> Unit)? = null,
) {
    val colors = HanaShell.colors

    // System back goes through the same onBack as the title bar button.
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
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 2.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Item keys must stay unique within this list. The whole roles block is a single
                // item, so it is composed as one unit.
                item(key = "vault_link") {
                    VaultEntryCard(onOpenVault = { onBack() })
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

@Composable
private fun RolesSection(
    ui: ModelSetupUi,
    onRoleClick: (ModelRole) -> Unit,
    onRoleReasoning: (ModelRole, String) -> Unit,
    onSpeechClick: (() -> Unit)?,
    onContextChange: ((String, ModelContextSettings) -> Boolean)? = null,
) {
    val colors = HanaTheme.colors

    GroupLabel(ModelsCopy.ROLES)

    val hasBackup = ui.roles.mainBackup != null
    val hasMainConfig = ui.configFor(ModelRole.Main) != null
    val mainFree = isRoleFree(ui, ModelRole.Main)
    val mainLine = ModelsCopy.roleLine(ui, ModelRole.Main)
    val shape = RoundedCornerShape(16.dp)
    // Order matters here. Clip comes before clickable so the ripple stays inside the rounded
    // shape. Padding comes last so the inner padding is part of the tap target.
    Column(
        modifier = Modifier.fillMaxWidth()
            .cardSurface(colors, shape)
            .border(0.5.dp, colors.edge, shape)
            .clip(shape)
            .clickable { onRoleClick(ModelRole.Main) }
            .testTag("role-main")
            .padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier.size(34.dp).background(colors.accentSoft, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(HanaIcons.spark, null, tint = colors.accent, modifier = Modifier.size(18.dp))
                }
                Column(verticalArrangement = Arrangement.spacedBy(1.dp), modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "\u4e3b\u6a21\u578b",
                            color = colors.ink,
                            style = HanaType.bodyStrong.copy(fontSize = 15.sp),
                        )
                        // Each pill is independent, so zero, one or both can show next to the
                        // title.
                        if (hasBackup) {
                            StatusPill("\u53cc\u6a21\u578b\u5206\u6d41", PillTone.Accent)
                        }
                        if (mainFree) {
                            StatusPill("\u5b8c\u5168\u514d\u8d39", PillTone.Ok)
                        }
                    }
                    Text(
                        "\u601d\u8003\u89c4\u5212\u3001\u590d\u6742\u4efb\u52a1\u62c6\u89e3\u4e0e\u6838\u5fc3\u51b3\u7b56",
                        color = colors.ink3,
                        style = HanaType.caption.copy(fontSize = 11.5.sp),
                    )
                }
            }
            RowChevron()
        }

        Spacer(Modifier.height(10.dp))

        Column(
            modifier = Modifier.fillMaxWidth()
                .background(colors.fill, RoundedCornerShape(9.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                mainLine.title,
                color = if (mainLine.unset) colors.ink3 else colors.accent,
                style = HanaType.bodyStrong.copy(fontSize = 14.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false,
            )
            // An empty subtitle adds no second line, which keeps the summary box to a single row.
            if (mainLine.subtitle.isNotEmpty()) {
                Text(
                    mainLine.subtitle,
                    color = if (mainLine.subtitleOk) colors.ok else colors.ink2,
                    style = HanaType.caption.copy(fontSize = 12.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
        // The reasoning and context controls appear only when Main has a config. They sit inside
        // the clickable card, so a tap on their own clickable is handled there and does not also
        // open the Main role.
        if (hasMainConfig) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ReasoningControl(ui, ModelRole.Main, onChange = { onRoleReasoning(ModelRole.Main, it) })
                // Callers can drop the context pill by passing null; the reasoning control is
                // unaffected.
                if (onContextChange != null) {
                    ModelContextControl(ui, ModelRole.Main, onContextChange)
                }
            }
        }
    }

    val visionLine = ModelsCopy.roleLine(ui, ModelRole.Vision)
    val lightLine = ModelsCopy.roleLine(ui, ModelRole.Light)
    val visionFree = isRoleFree(ui, ModelRole.Vision)
    val lightFree = isRoleFree(ui, ModelRole.Light)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RoleBentoTile(
            modifier = Modifier.weight(1f),
            title = "\u770b\u56fe\u6a21\u578b",
            subtitle = "\u8bfb\u5c4f\u7406\u89e3\u622a\u56fe",
            status = visionLine.title,
            icon = HanaIcons.eye,
            soft = colors.accentSoft,
            accent = colors.accent,
            enabled = visionFree,
            onClick = { onRoleClick(ModelRole.Vision) },
            tag = "role-vision",
        )
        RoleBentoTile(
            modifier = Modifier.weight(1f),
            title = "\u8f7b\u91cf\u6a21\u578b",
            subtitle = "\u5c0f\u4e8b\u5224\u65ad\u00b7\u8bb0\u4e1c\u897f",
            status = lightLine.title,
            icon = HanaIcons.leaf,
            soft = colors.okSoft,
            accent = colors.ok,
            enabled = lightFree,
            onClick = { onRoleClick(ModelRole.Light) },
            tag = "role-light",
        )
    }

    // The speech row exists only when a handler is given, since the parameter defaults to null.
    if (onSpeechClick != null) {
        val speechLine = ModelsCopy.speechLine(ui)
        val speechShape = RoundedCornerShape(12.dp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                .cardSurface(colors, speechShape)
                .border(0.5.dp, colors.edge, speechShape)
                .clip(speechShape)
                .clickable(onClick = onSpeechClick)
                .testTag("role-speech")
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier.size(28.dp).background(colors.fill, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(ModelsCopy.SPEECH_ICON, null, tint = colors.ink, modifier = Modifier.size(15.dp))
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(ModelsCopy.SPEECH_LABEL, color = colors.ink, style = HanaType.bodyStrong.copy(fontSize = 13.5.sp))
                // The separator is added only for a non-empty subtitle, so a lone title has no
                // trailing dot.
                val value = speechLine.title +
                    (if (speechLine.subtitle.isNotEmpty()) " \u00B7 " + speechLine.subtitle else "")
                Text(
                    value,
                    color = colors.ink3,
                    style = HanaType.caption.copy(fontSize = 11.5.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                )
            }
            RowChevron()
        }
    }
}

@Composable
private fun RoleBentoTile(
    modifier: Modifier,
    title: String,
    subtitle: String,
    status: String,
    icon: ImageVector,
    soft: Color,
    accent: Color,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = HanaTheme.colors
    // Status text is dimmed only when it exactly equals this localized string. Role lines must
    // produce that same resource text for the unset state, or unset tiles will not be dimmed.
    val statusUnset = stringResource(R.string.models_status_unset)
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .cardSurface(colors, shape)
            .border(0.5.dp, colors.edge, shape)
            .clip(shape)
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                modifier = Modifier.size(24.dp).background(soft, RoundedCornerShape(7.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, tint = accent, modifier = Modifier.size(12.dp))
            }
            // The weight lets the title shrink and ellipsize so the free pill stays visible on
            // narrow tiles.
            Text(
                title,
                color = colors.ink,
                style = HanaType.bodyStrong.copy(fontSize = 13.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false,
                modifier = Modifier.weight(1f),
            )
            if (enabled) {
                StatusPill(stringResource(R.string.models_status_free), PillTone.Ok)
            }
        }
        Text(
            subtitle,
            color = colors.ink3,
            style = HanaType.caption.copy(fontSize = 10.5.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
        )
        Text(
            status,
            color = if (status == statusUnset) colors.ink3 else colors.ink2,
            style = HanaType.caption.copy(fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun ModelContextControl(
    ui: ModelSetupUi,
    role: ModelRole,
    onChange: (String, ModelContextSettings) -> Boolean,
) {
    val colors = HanaTheme.colors
    // Emits nothing when the role has no provider or no non-blank configured model id. In that
    // case the pill is simply missing from the row.
    val provider = ui.providers[role] ?: return
    val modelId = ModelsCopy.configuredModelId(ui, role)?.takeIf { it.isNotBlank() } ?: return
    // A model with no saved entry is shown with default settings. The first tap then steps from
    // the default limit.
    val option = provider.modelContextSettings[modelId] ?: ModelContextSettings()
    Row(
        modifier = Modifier
            .background(colors.card, RoundedCornerShape(999.dp))
            .border(0.5.dp, colors.edge, RoundedCornerShape(999.dp))
            .clickable {
                // Only contextMessagesLimit is passed, so the other fields of the new settings
                // come from the constructor defaults, not from option. The Boolean returned by
                // onChange is ignored here.
                onChange(modelId, ModelContextSettings(contextMessagesLimit = nextContextMessagesLimit(option.contextMessagesLimit)))
            }
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Icon(HanaIcons.messageCount, contentDescription = null, tint = colors.accent, modifier = Modifier.size(11.dp))
        Text(
            contextMessagesLimitLabel(option.displayContextMessagesLimit()),
            color = colors.ink,
            style = HanaType.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * Cycles the message limit 20 → 40 → 80 → null → 20. null is in the list, so it wraps back to 20
 * like the other steps. A value not in the list, for example 50, has index -1 and restarts at 20
 * instead of moving to the next higher step.
 */
private fun nextContextMessagesLimit(current: Int?): Int? {
    val values = listOf(20, 40, 80, null)
    val index = values.indexOf(current)
    return values[if (index < 0) 0 else (index + 1) % values.size]
}

/**
 * Any value at or below ModelContextSettings.FULL_CONTEXT_MESSAGES_LIMIT gets the fixed
 * full-context label. Larger values show the count with a unit suffix, so 40 becomes "40条".
 */
private fun contextMessagesLimitLabel(current: Int): String {
    return if (current <= ModelContextSettings.FULL_CONTEXT_MESSAGES_LIMIT) "全量" else "${current}条"
}
