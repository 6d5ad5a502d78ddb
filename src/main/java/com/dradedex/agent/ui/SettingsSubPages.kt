/*
 * Builds the settings sub-pages, each wrapped in a PageScaffold whose back action calls the
 * caller's onBack. Most pages take their values as parameters and report changes through
 * callbacks, while the appearance page reads and writes the theme through FeatureFlags and
 * observes its change flow. The unpair and clear-routes flows follow one pattern. A remembered
 * Boolean MutableState is handed to a content composable that can set it. The host page then shows
 * an AlertDialog whose buttons reset the flag, and the confirm button also runs the callback. The
 * pace, capsule-mode and theme pickers each render one equal-width card per enum entry, styled by
 * whether it equals the selected value.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.core.cap.phone.OperatingPace
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.settings.ChannelRow
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.notificationOverview
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.settings.ThemeMode
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.components.RowDivider
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import com.dradedex.agent.R

/*
 * Settings sub-pages: the [PageScaffold] shells opened from the settings screen.
 */

/** Phone operations page; unpairing asks for confirmation first. */
@Composable
fun PhoneOpsScreen(
    status: SystemStatus,
    androidRelease: String,
    onProblem: (Problem) -> Unit,
    onOpenNotifications: () -> Unit,
    onRepair: () -> Unit,
    onUnpair: () -> Unit,
    onBack: () -> Unit,
) {
    // Recomputed on every recomposition because it is not remembered; the result is only passed
    // through to the content composable.
    val prereq = Prerequisites.check(status, true)
    // The state holder itself is kept, not just its value, so PhoneOpsScreenContent receives the
    // same object and can write to it. Because remember has no keys, the flag survives
    // recomposition but starts false again whenever this page re-enters composition.
    val confirmUnpairState = remember { mutableStateOf(false) }
    // Reading through this delegate subscribes the page to the flag, so the dialog below appears
    // on the recomposition after content sets it to true.
    var confirmUnpair by confirmUnpairState
    PageScaffold(title = stringResource(R.string.settings_phone_ops), onBack = onBack) {
        PhoneOpsScreenContent(status, prereq, onProblem, onOpenNotifications, androidRelease, onRepair, confirmUnpairState)
    }
    // The dialog is emitted after the scaffold rather than inside its content lambda. AlertDialog
    // opens in its own window, so this placement does not affect the page layout.
    if (confirmUnpair) {
        // The confirm button clears the flag before calling onUnpair, so the dialog closes in the
        // same click even if onUnpair navigates away. Both cancel and an outside dismiss only
        // clear the flag.
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            confirmButton = {
                TextButton(onClick = { confirmUnpair = false; onUnpair() }) { Text("") }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnpair = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text("") },
            text = {
                Text(StatusCopy.UNPAIR_CONFIRM, style = HanaType.body, color = HanaTheme.colors.ink2)
            },
        )
    }
}

/** Notifications: the system switch card, then Hana's per-channel rows. */
@Composable
fun NotificationsScreen(
    status: SystemStatus,
    onFix: (Fix) -> Unit,
    onBack: () -> Unit,
) {
    // Both cards and the channel rows read this one overview derived from the same status, so the
    // master switch and the per-channel rows cannot disagree within one frame.
    val overview = notificationOverview(status)
    PageScaffold(title = StatusCopy.NOTIFICATIONS, onBack = onBack) {
        // NotificationsMasterRow(overview, onFix) returns a function that is then invoked with the
        // GroupCard receiver as `this`. The channel rows and the language options use the same
        // two-step call.
        GroupCard { NotificationsMasterRow(overview, onFix)(this) }
        GroupLabel(stringResource(R.string.settings_task_notifs))
        GroupCard { NotificationChannelRows(overview, onFix)(this) }
        FooterNote(StatusCopy.NOTIF_FOOTER)
    }
}

/**
 * Draws one notification channel row. The value text and its tone come from
 * StatusCopy.channelLevelValue, and a tap forwards the given fix unchanged. Two separate flags
 * affect the look. The warn parameter picks the theme warn tint for the row, otherwise
 * Unspecified. row.warn picks the tile tone. For example, warn = false with row.warn = true gives
 * an unspecified tint on a Warn tile.
 */
@Composable
internal fun ChannelRowItem(
    title: String,
    subtitle: String,
    row: ChannelRow,
    fix: Fix,
    onFix: (Fix) -> Unit,
    warn: Boolean = false,
    first: Boolean = false,
) {
    // The result is destructured into the display text and the tone that RowValue uses to colour
    // it.
    val (level, levelTone) = StatusCopy.channelLevelValue(row)
    ListRow(
        icon = HanaIcons.Bell,
        title = title,
        subtitle = subtitle,
        first = first,
        tint = if (warn) HanaTheme.colors.warn else androidx.compose.ui.graphics.Color.Unspecified,
        tileTone = if (row.warn) TileTone.Warn else TileTone.Neutral,
        onClick = { onFix(fix) },
    ) {
        // Warnings come from the icon tone, not from the value colour.
        RowValue(level, tone = levelTone)
        // The chevron is always shown, matching the row's unconditional onClick.
        RowChevron()
    }
}

/** Parallelism row: a +/- stepper (1 to 3) when supported, otherwise a fixed
 *  single task with the reason as subtitle. */
@Composable
internal fun ParallelRow(setting: ParallelSetting, onMax: (Int) -> Unit) {
    // Support depends only on whether a reason is present. A non-null reason both removes the
    // stepper and replaces the subtitle text.
    val supported = setting.limit.reason == null
    ListRow(
        icon = HanaIcons.Phone,
        title = stringResource(R.string.settings_parallel),
        subtitle = setting.limit.reason ?: stringResource(R.string.settings_parallel_sub),
        tint = if (supported) HanaTheme.colors.ink else HanaTheme.colors.ink3,
    ) {
        if (!supported) {
            // Unsupported rows always show a count of 1 whatever setting.max holds. The labelled
            // return ends only this trailing lambda, not ParallelRow.
            RowValue(trPlural(R.plurals.settings_count_tasks, 1))
            return@ListRow
        }
        // Clamped +/-: at the bounds the button dims and does nothing.
        val minus = setting.max > 1
        // The minus button is enabled only while max > 1, so the smallest value it can request is
        // 1. For example, at max = 2 a tap sends 1, and on the next composition minus is dimmed
        // and disabled.
        Text(
            "−",
            color = if (minus) HanaTheme.colors.accent else HanaTheme.colors.ink3,
            fontSize = 18.sp,
            modifier = Modifier
                .clickable(enabled = minus) {
                    // Only the new value is reported. The number shown changes only when the
                    // caller recomposes with a new ParallelSetting.
                    onMax(setting.max - 1)
                }
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
        RowValue(trPlural(R.plurals.settings_count_tasks, setting.max))
        // Plus is enabled only below 3. At max = 2 a tap sends 3. An incoming value above the
        // range, such as 5, leaves plus disabled while minus still sends 4.
        val plus = setting.max < 3
        Text(
            "+",
            color = if (plus) HanaTheme.colors.accent else HanaTheme.colors.ink3,
            fontSize = 18.sp,
            modifier = Modifier
                .clickable(enabled = plus) {
                    // As with minus, this only reports max + 1. Clamping happens purely through
                    // the enabled flag computed above.
                    onMax(setting.max + 1)
                }
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/** Task-execution settings: during-work switches, self-configuration,
 *  parallelism and operating pace. */
@Composable
fun DuringWorkScreen(
    keepScreenOn: Boolean,
    onKeepScreenOn: (Boolean) -> Unit,
    muteTarget: Boolean,
    onMuteTarget: (Boolean) -> Unit,
    parallel: ParallelSetting?,
    onParallelMax: (Int) -> Unit,
    onBack: () -> Unit,
    operatingPace: OperatingPace = OperatingPace.DEFAULT,
    onOperatingPace: (OperatingPace) -> Unit = {},
    selfConfig: Boolean = false,
    onSelfConfig: (Boolean) -> Unit = {},
    runInBackground: Boolean = true,
    onRunInBackground: (Boolean) -> Unit = {},
    pipTouchEnabled: Boolean = false,
    onPipTouchEnabled: (Boolean) -> Unit = {},
) {
    // All values are hoisted. The later parameters default to fixed values with no-op callbacks,
    // so callers that omit them get rows whose taps report nowhere.
    PageScaffold(title = stringResource(R.string.settings_during_work), onBack = onBack) {
        // Group 1: global during-work switches and parallelism.
        GroupCard {
            // Dividers go only between rows. The optional parallel row therefore brings its own
            // leading divider.
            Column {
                SwitchRow(
                    HanaIcons.Refresh, stringResource(R.string.settings_run_background),
                    null,
                    runInBackground, onRunInBackground,
                )
                RowDivider()
                SwitchRow(
                    HanaIcons.Eye, stringResource(R.string.settings_keep_screen_title),
                    stringResource(R.string.settings_keep_screen_sub),
                    keepScreenOn, onKeepScreenOn,
                )
                RowDivider()
                SwitchRow(
                    HanaIcons.VolumeOff, stringResource(R.string.settings_mute_target_title),
                    stringResource(R.string.settings_mute_target_sub),
                    muteTarget, onMuteTarget,
                )
                RowDivider()
                SwitchRow(
                    HanaIcons.Cursor, stringResource(R.string.settings_pip_touch_title),
                    stringResource(R.string.settings_pip_touch_sub),
                    pipTouchEnabled, onPipTouchEnabled,
                )
                // A null setting removes both the parallel row and its divider, leaving the four
                // switches as the whole card.
                if (parallel != null) {
                    RowDivider()
                    ParallelRow(parallel, onParallelMax)
                }
            }
        }
        // Group 2: user self-configuration in its own group card.
        GroupCard {
            // Self-configuration sits alone in a second card and is the only switch here that
            // passes an info text.
            SwitchRow(
                HanaIcons.Cursor,
                stringResource(R.string.settings_self_config_title),
                stringResource(R.string.settings_self_config_sub),
                selfConfig, onSelfConfig,
                info = stringResource(R.string.settings_self_config_info),
            )
        }
        // Pace group: one card per pace.
        GroupLabel(stringResource(R.string.settings_pace))
        // The pace cards sit outside any GroupCard, between the group label and the footer note.
        PaceSelectorCards(operatingPace, onOperatingPace)
        FooterNote(stringResource(R.string.settings_pace_foot))
    }
}

/**
 * Three-card pace selector. Each card = label on top + short description.
 * Selected card: surface fill + 1.6dp accent border + bold accent label.
 * Others: fill colour + 0.5dp hair border.
 */
@Composable
private fun PaceSelectorCards(
    selected: OperatingPace,
    onSelect: (OperatingPace) -> Unit,
) {
    // The theme colours are read once per composition and reused by every card.
    val colors = HanaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cards follow the enum's declaration order. weight(1f) gives them equal widths whatever
        // the number of entries.
        OperatingPace.entries.forEach { pace ->
            val isSelected = pace == selected
            val shape = RoundedCornerShape(12.dp)
            val borderColor = if (isSelected) colors.accent else colors.hair
            val borderWidth = if (isSelected) 1.6.dp else 0.5.dp
            val fillColor = if (isSelected) colors.surface else colors.fill
            // Modifier order matters here. clip comes first, so the background, border and click
            // ripple all follow the rounded shape. clickable comes before padding, so the padded
            // area is part of the tap target.
            Column(
                Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(fillColor, shape)
                    .then(
                        Modifier.border(borderWidth, borderColor, shape),
                    )
                    .clickable { onSelect(pace) }
                    .padding(horizontal = 6.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Label (bold when selected)
                Text(
                    paceLabel(pace),
                    color = if (isSelected) colors.accent else colors.ink,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    style = HanaType.bodyStrong,
                )
                // Description
                Text(
                    when (pace) {
                        // These descriptions are literals in code rather than string resources.
                        // The `when` is exhaustive over OperatingPace, so adding an entry stops
                        // compilation until it gets a case here and in paceLabel.
                        OperatingPace.FAST -> "极速跳过"
                        OperatingPace.STANDARD -> "标准稳定"
                        OperatingPace.HUMAN -> "拟真拟人"
                    },
                    color = colors.ink3,
                    fontSize = 11.sp,
                    maxLines = 1,
                    style = HanaType.caption,
                )
            }
        }
    }
}

/** Short label for a pace. */
@Composable
private fun paceLabel(pace: OperatingPace): String = when (pace) {
    // Resolves each pace's short label from string resources. The exhaustive `when` needs no
    // fallback branch.
    OperatingPace.FAST -> stringResource(R.string.settings_pace_fast)
    OperatingPace.STANDARD -> stringResource(R.string.settings_pace_standard)
    OperatingPace.HUMAN -> stringResource(R.string.settings_pace_human)
}

/** Longer description of a pace. */
@Composable
private fun paceDetail(pace: OperatingPace): String = when (pace) {
    OperatingPace.FAST -> stringResource(R.string.settings_pace_fast_detail)
    OperatingPace.STANDARD -> stringResource(R.string.settings_pace_standard_detail)
    OperatingPace.HUMAN -> stringResource(R.string.settings_pace_human_detail)
}

/**
 * Expression-bodied page. The capsule mode picker sits under a literal group label, followed by
 * two footer notes after an 8dp gap.
 */
@Composable
fun CapsuleScreen(
    mode: CapsuleMode,
    onMode: (CapsuleMode) -> Unit,
    onBack: () -> Unit,
) = PageScaffold(title = CapsuleSettingsCopy.TITLE, onBack = onBack) {
    GroupLabel("显示时机")
    // The selection is hoisted, so the highlighted card changes only when the caller passes the
    // new mode back in.
    CapsuleModeCards(mode, onMode)
    Spacer(Modifier.height(8.dp))
    FooterNote(CapsuleSettingsCopy.FOOTNOTE)
    FooterNote(CapsuleSettingsCopy.BACKGROUND)
}

/**
 * Three-card capsule mode selector, laid out and styled like
 * [PaceSelectorCards].
 */
@Composable
private fun CapsuleModeCards(
    selected: CapsuleMode,
    onSelect: (CapsuleMode) -> Unit,
) {
    // Same card layout and styling as the pace selector. Only the label source and its 13.5sp size
    // differ.
    val colors = HanaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One card per CapsuleMode entry in declaration order, each with equal weight.
        CapsuleMode.entries.forEach { mode ->
            val isSelected = mode == selected
            val shape = RoundedCornerShape(12.dp)
            val borderColor = if (isSelected) colors.accent else colors.hair
            val borderWidth = if (isSelected) 1.6.dp else 0.5.dp
            val fillColor = if (isSelected) colors.surface else colors.fill
            Column(
                Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(fillColor, shape)
                    .then(
                        Modifier.border(borderWidth, borderColor, shape),
                    )
                    .clickable { onSelect(mode) }
                    .padding(horizontal = 6.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    CapsuleSettingsCopy.label(mode),
                    color = if (isSelected) colors.accent else colors.ink,
                    fontSize = 13.5.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    style = HanaType.bodyStrong,
                )
                // Description — short user-facing copy.
                Text(
                    when (mode) {
                        // Hard-coded descriptions. The exhaustive `when` forces a case for any new
                        // CapsuleMode entry.
                        CapsuleMode.Off -> "完全隐藏"
                        CapsuleMode.DuringTasks -> "后台时 (默认)"
                        CapsuleMode.Always -> "常驻边缘"
                    },
                    color = colors.ink3,
                    fontSize = 11.sp,
                    maxLines = 1,
                    style = HanaType.caption,
                )
            }
        }
    }
}

@Composable
fun LanguageScreen(
    language: AppLanguage,
    onLanguage: (AppLanguage) -> Unit,
    onBack: () -> Unit,
) {
    // Reading the current context during composition ties this screen to the hosting Android
    // context.
    val context = LocalContext.current
    // remember has no keys, so FeatureFlags.get runs once while the screen stays in composition,
    // even if the context later changes.
    val flags = remember { FeatureFlags.get(context) }
    // The flow is remembered per flags instance so recomposition does not restart collection.
    // collectAsState starts from flags.themeMode(), so the current mode shows before the flow's
    // first emission.
    val themeMode by remember(flags) { flags.themeModeChanges() }
        .collectAsState(flags.themeMode())
    PageScaffold(title = stringResource(R.string.appearance_title), onBack = onBack) {
        GroupLabel(stringResource(R.string.appearance_group))
        // Picking a theme writes straight to flags. The highlight moves only when themeModeChanges
        // emits the new mode and collectAsState recomposes this screen.
        GroupCard { ThemePickerCards(themeMode, flags::setThemeMode) }
        // The extra footer explains the System choice and is shown only while that mode is active.
        if (themeMode == ThemeMode.System) {
            FooterNote(stringResource(R.string.appearance_system_detail))
        }
        GroupLabel(stringResource(R.string.language_title))
        // Language selection stays hoisted to the caller, unlike the theme above, which this
        // screen reads and writes itself.
        GroupCard { LanguageOptionsGroup(language, onLanguage)(this) }
    }
}

/**
 * Theme cards with a preview above a caption. They differ from the pace cards in the modifier
 * order: clickable comes before border and background. The background takes no shape of its own
 * and relies on the earlier clip for its rounded corners.
 */
@Composable
internal fun ThemePickerCards(mode: ThemeMode, onMode: (ThemeMode) -> Unit) {
    val colors = HanaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ThemeMode.entries.forEach { item ->
            val selected = item == mode
            // A selected card gets a thicker accent border and a faint accentSoft fill at 8%
            // alpha. The other cards get a hair border on the surface colour.
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onMode(item) }
                    .border(
                        if (selected) 1.6.dp else 0.5.dp,
                        if (selected) colors.accent else colors.hair,
                        RoundedCornerShape(12.dp),
                    )
                    .background(
                        if (selected) colors.accentSoft.copy(alpha = 0.08f) else colors.surface,
                    )
                    .padding(horizontal = 6.dp, vertical = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every preview has the same fixed 56dp height, so cards line up regardless of
                // caption length.
                ThemePreviewWindow(item, Modifier.fillMaxWidth().height(56.dp))
                Text(
                    appearanceLabel(item),
                    style = HanaType.caption,
                    color = if (selected) colors.accent else colors.ink,
                    fontWeight = if (selected) androidx.compose.ui.text.font.FontWeight.SemiBold else androidx.compose.ui.text.font.FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * The preview is clipped to its own 8dp rounded shape with a hair border, inside the card's larger
 * rounding.
 */
@Composable
private fun ThemePreviewWindow(mode: ThemeMode, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(8.dp)
    Box(modifier.clip(shape).border(0.5.dp, HanaTheme.colors.hair, shape), contentAlignment = Alignment.TopStart) {
        when (mode) {
            ThemeMode.Light -> LightPreviewWindowContent()
            ThemeMode.Dark -> DarkPreviewWindowContent()
            // System mode splits the preview into two equal halves: light content on the left and
            // dark on the right. Each half is its own TopStart box, so its content lays out within
            // half the width.
            ThemeMode.System -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                Box(Modifier.fillMaxHeight().weight(1f), contentAlignment = Alignment.TopStart) { LightPreviewWindowContent() }
                Box(Modifier.fillMaxHeight().weight(1f), contentAlignment = Alignment.TopStart) { DarkPreviewWindowContent() }
            }
        }
    }
}

@Composable
private fun LightPreviewWindowContent() {
    // Light preview with fixed colour literals rather than theme colours, so it looks the same
    // whichever theme is active. It shows a top bar, a short left block and a short right-aligned
    // block.
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F7F8)).padding(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.fillMaxWidth().height(6.dp).background(Color(0xFFE5E5EA), RoundedCornerShape(2.dp)))
        Box(Modifier.width(28.dp).height(8.dp).background(Color(0xFFE5E5EA), RoundedCornerShape(3.dp)))
        // align(Alignment.End) is the ColumnScope modifier, so only this block sits at the
        // trailing edge.
        Box(Modifier.align(Alignment.End).width(32.dp).height(8.dp).background(Color(0xFF0A7CFF), RoundedCornerShape(3.dp)))
    }
}

@Composable
private fun DarkPreviewWindowContent() {
    // Same three-block layout as the light preview with its own fixed colours. Only the trailing
    // block reuses the light preview's colour.
    Column(Modifier.fillMaxSize().background(Color(0xFF161618)).padding(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.fillMaxWidth().height(6.dp).background(Color(0xFF2C2C2E), RoundedCornerShape(2.dp)))
        Box(Modifier.width(28.dp).height(8.dp).background(Color(0xFF2C2C2E), RoundedCornerShape(3.dp)))
        Box(Modifier.align(Alignment.End).width(32.dp).height(8.dp).background(Color(0xFF0A7CFF), RoundedCornerShape(3.dp)))
    }
}

fun appearanceLabel(mode: ThemeMode): String = tr(when (mode) {
    ThemeMode.Light -> R.string.appearance_light
    ThemeMode.Dark -> R.string.appearance_dark
    ThemeMode.System -> R.string.appearance_system
})

@Composable
fun languageLabel(l: AppLanguage): String = stringResource(when (l) {
    AppLanguage.System -> R.string.language_system
    AppLanguage.SimplifiedChinese -> R.string.language_simplified_chinese
    AppLanguage.TraditionalChinese -> R.string.language_traditional_chinese
    AppLanguage.English -> R.string.language_english
    AppLanguage.Japanese -> R.string.language_japanese
    AppLanguage.Korean -> R.string.language_korean
    AppLanguage.Spanish -> R.string.language_spanish
    AppLanguage.Portuguese -> R.string.language_portuguese
    AppLanguage.Russian -> R.string.language_russian
    AppLanguage.Indonesian -> R.string.language_indonesian
})

/** Web-login sites page; everything shown comes from [state]. */
@Composable
fun WebSitesScreen(state: WebSitesState, onBack: () -> Unit) {
    PageScaffold(title = stringResource(R.string.settings_web_logins), onBack = onBack) {
        // Reuses the shared web sites section and hides its own label, since the page title
        // already names it.
        WebSitesSection(state, showLabel = false)
    }
}

/** Sandbox sub-page. */
@Composable
fun SandboxScreen(onBack: () -> Unit) {
    // Every sandbox control comes from AdvancedSettings, placed directly in the scaffold.
    PageScaffold(title = stringResource(R.string.settings_sandbox), onBack = onBack) { AdvancedSettings() }
}

/** Route subsection: a single clear action behind a confirmation. */
@Composable
fun RoutesScreen(
    count: Int?,
    onClear: () -> Unit,
    onBack: () -> Unit,
) {
    // Same confirmation pattern as the phone ops page. RoutesGroupCard receives the state holder
    // and the nullable count, and this page owns the dialog.
    val confirmState = remember { mutableStateOf(false) }
    var confirmClear by confirmState
    PageScaffold(title = stringResource(R.string.settings_routes), onBack = onBack) {
        GroupCard {
            RoutesGroupCard(count, confirmState)
        }
    }
    if (confirmClear) {
        // Confirm clears the flag before onClear runs. Cancel and an outside dismiss only close
        // the dialog, leaving the routes untouched.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; onClear() }) { Text("") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text("") },
            text = {
                Text(RecoveryCopy.CLEAR_ROUTES_CONFIRM, style = HanaType.body, color = HanaTheme.colors.ink2)
            },
        )
    }
}

/** Recovery subsection: the reset switches + diagnostics entry. */
@Composable
fun RecoveryScreen(
    onBack: () -> Unit,
    onOpenSelfCheck: () -> Unit = {},
) {
    // Unless a caller provides onOpenSelfCheck, its default is a no-op.
    PageScaffold(title = stringResource(R.string.settings_recovery), onBack = onBack) {
        // The reset switches are placed without a wrapping GroupCard here. Only the self-check row
        // below is wrapped in one.
        RecoverySwitches()
        GroupCard {
            RecoveryScreenSelfCheckRow(onOpenSelfCheck)
        }
    }
}
