package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.core.record.RunMetricsStore
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.ui.components.EmptyNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.ValueTone
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.wechat.WechatConnectionState

/** Adding a model opens the models page; every other fix goes to the caller's [onFix]. */
internal fun commitFix(fix: Fix, onOpenModels: () -> Unit, onFix: (Fix) -> Unit) {
    if (fix == Fix.AddModel) onOpenModels() else onFix(fix)
}

/** The agent-preference rows of the settings home: during work, the capsule and app access. */
@Composable
internal fun ColumnScope.SettingsDuringWorkCard(
    onOpenDuringWork: () -> Unit,
    onOpenCapsule: () -> Unit,
    onOpenAppAccess: () -> Unit,
    capsuleMode: CapsuleMode,
) {
    ListRow(HanaIcons.clock, stringResource(R.string.settings_during_work), first = true,
        onClick = onOpenDuringWork, trailing = { RowChevron() })
    ListRow(HanaIcons.spark, CapsuleSettingsCopy.TITLE, onClick = onOpenCapsule, trailing = {
        RowValue(CapsuleSettingsCopy.label(capsuleMode))
        RowChevron()
    })
    ListRow(HanaIcons.apps, stringResource(R.string.appaccess_title), onClick = onOpenAppAccess,
        trailing = { RowChevron() })
}

/** The closing about row: the installed version, or the update waiting. */
@Composable
internal fun ColumnScope.SettingsAboutCard(onOpenAbout: () -> Unit, updateVersion: String?, versionName: String) =
    AboutRowContent(onOpenAbout, updateVersion, versionName)

@Composable
internal fun UsageTileTrailing(colors: HanaColors) {
    Icon(HanaIcons.chevron, null, Modifier.size(14.dp), tint = colors.accent)
}

internal fun proxyTrailing(proxy: String): @Composable RowScope.() -> Unit = {
    RowValue(proxy, ValueTone.Link)
    RowChevron()
}

internal fun languageTrailing(language: AppLanguage): @Composable RowScope.() -> Unit = {
    RowValue(languageLabel(language))
    RowChevron()
}

internal fun notificationsTrailing(text: String, tone: ValueTone): @Composable RowScope.() -> Unit = {
    RowValue(text, tone)
    RowChevron()
}

/** Edits the network proxy; an empty value clears it. */
@Composable
internal fun NetProxyDialog(value: String, onDismiss: () -> Unit, onSave: (String) -> Unit, error: String? = null) {
    var text by remember { mutableStateOf(value) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(NetProxyCopy.TITLE) },
        text = {
            OutlinedTextField(text, { text = it }, singleLine = true, isError = error != null,
                supportingText = error?.let { { Text(it) } },
                placeholder = { Text("http://127.0.0.1:8080") }, modifier = Modifier.testTag("net-proxy-field"))
        },
        confirmButton = { TextButton({ onSave(text.trim()) }) { Text(stringResource(R.string.ok)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Run stats: the last runs' outcome, steps, model calls and tokens, newest first. */
@Composable
internal fun RunStatsScreen(metrics: RunMetricsStore, onBack: () -> Unit) {
    val runs = remember(metrics) { metrics.recent(50).reversed() }
    PageScaffold(RunMetricsCopy.STATS_TITLE, onBack) {
        if (runs.isEmpty()) {
            EmptyNote("No runs yet")
        } else {
            GroupCard {
                runs.forEachIndexed { i, m ->
                    val tokens = m.inputTokens + m.outputTokens
                    ListRow(
                        title = m.outcome ?: "running",
                        subtitle = "${m.steps} steps · ${m.modelCalls} model calls · $tokens tokens" +
                            (m.durationMs?.let { " · ${it / 1000} s" } ?: ""),
                        meta = m.failKind,
                        first = i == 0,
                    )
                }
            }
        }
    }
}
