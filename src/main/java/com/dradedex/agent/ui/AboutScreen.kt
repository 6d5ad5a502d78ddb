package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dradedex.agent.about.Changelog
import com.dradedex.agent.about.HanaLinks
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.HanaDialog
import com.dradedex.agent.ui.components.HanaLogo
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/**
 * The About page: the version and build, the changelog, the project's links, the user group's QR
 * code, feedback with the phone's diagnostics, and the licences.
 *
 * [showDiagnostics] offers the diagnostics text in the feedback sheet; [reportIssueUrl] is the
 * prefilled issue address; [onSaveQr] saves the group's QR code to Pictures and says whether it did.
 */
@Composable
fun AboutScreen(
    versionName: String,
    commit: String,
    showDiagnostics: Boolean,
    reportIssueUrl: String,
    onOpenUrl: (String) -> Unit,
    onSaveQr: () -> Boolean,
    onLicenses: () -> Unit,
    onBack: () -> Unit,
    diagnostics: () -> String,
) {
    val colors = HanaTheme.colors
    val sheet = remember { mutableStateOf(AboutSheet.None) }
    PageScaffold(AboutCopy.TITLE, onBack) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            HanaLogo(64.dp)
            Text("Hana", style = HanaType.title, color = colors.ink)
            Text("v$versionName ($commit)", style = HanaType.caption, color = colors.ink3, modifier = Modifier.testTag("about-version"))
        }
        GroupCard { ChangelogRow(sheet) }
        GroupCard { ProjectRows(onOpenUrl, sheet) }
        GroupCard {
            ListRow(HanaIcons.doc, "Open-source licences", first = true, onClick = onLicenses) {
                Icon(HanaIcons.chevronRight, contentDescription = null)
            }
        }
    }
    when (sheet.value) {
        AboutSheet.None -> Unit
        AboutSheet.Changelog -> ChangelogSheet { sheet.value = AboutSheet.None }
        AboutSheet.Group -> GroupSheet(onSaveQr) { sheet.value = AboutSheet.None }
        AboutSheet.Feedback -> FeedbackSheet(showDiagnostics, reportIssueUrl, onOpenUrl, diagnostics) {
            sheet.value = AboutSheet.None
        }
    }
}

@Composable
private fun ChangelogSheet(onDismiss: () -> Unit) {
    val colors = HanaTheme.colors
    HanaDialog(
        onDismiss,
        { Text(AboutCopy.CHANGELOG) },
        {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()).testTag("about-changelog"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (entry in Changelog.entries) {
                    Text("${entry.version} · ${entry.date}", style = HanaType.bodyStrong, color = colors.ink)
                    if (entry.highlight.isNotEmpty()) Text(entry.highlight, style = HanaType.caption, color = colors.ink2)
                    for (group in entry.groups) {
                        Text("${group.icon} ${group.title}", style = HanaType.caption, color = colors.ink2)
                        for (item in group.items) Text("${item.tag.label}：${item.title}", style = HanaType.caption, color = colors.ink3)
                    }
                    for (item in entry.items) Text(item, style = HanaType.caption, color = colors.ink3)
                }
            }
        },
        { TextButton(onDismiss) { Text("OK") } },
    )
}

@Composable
private fun GroupSheet(onSaveQr: () -> Boolean, onDismiss: () -> Unit) {
    var saved by remember { mutableStateOf<Boolean?>(null) }
    HanaDialog(
        onDismiss,
        { Text(AboutCopy.GROUP) },
        {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                QrCodeImage(HanaLinks.GROUP, AboutCopy.GROUP, Modifier.size(200.dp).testTag("about-group-qr"))
                saved?.let { Text(if (it) "Saved to Pictures" else "Could not save the image") }
            }
        },
        { TextButton({ saved = onSaveQr() }) { Text("Save image") } },
        { TextButton(onDismiss) { Text("Close") } },
    )
}

@Composable
private fun FeedbackSheet(
    showDiagnostics: Boolean,
    reportIssueUrl: String,
    onOpenUrl: (String) -> Unit,
    diagnostics: () -> String,
    onDismiss: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    var text by remember { mutableStateOf<String?>(null) }
    HanaDialog(
        onDismiss,
        { Text(AboutCopy.FEEDBACK) },
        {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("The report opens with this phone's model and Android version filled in.")
                text?.let {
                    Text(
                        it,
                        style = HanaType.caption,
                        modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()).testTag("about-diagnostics"),
                    )
                }
                if (showDiagnostics && text == null) {
                    TextButton({
                        val d = diagnostics()
                        text = d
                        clipboard.setText(AnnotatedString(d))
                    }) { Text("Copy diagnostics") }
                }
            }
        },
        { TextButton({ onOpenUrl(reportIssueUrl); onDismiss() }) { Text("Report a problem") } },
        { TextButton(onDismiss) { Text("Close") } },
    )
}
