/*
 * Renders the skills part of a memory screen in Compose, showing pending drafts when the drafts
 * flag is set and otherwise the installed skills and the app knowledge already in use.
 * SkillsSection keeps three pieces of local UI state: the id of the one expanded row, the draft
 * being edited and the installed skill whose action sheet is open. Both modes share this state.
 * Taps and switches call MemoryViewModel directly by id or name. Rows draw their content through
 * AppKnowledgeItem and SkillBody, which both use ChangesAndText for the changed-lines list and the
 * optional full markdown.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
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
import com.dradedex.agent.core.knowledge.AppKnowledgeStage
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.ui.components.ActionSheet
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.EmptyNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.KeyboardDismissArea
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowActions
import com.dradedex.agent.ui.components.SheetAction
import com.dradedex.agent.ui.components.keepsKeyboard
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/**
 * Skills section: pending skill and app-knowledge drafts when [drafts] is set, otherwise the
 * installed skills and the app knowledge already in use.
 */
@Composable
fun SkillsSection(vm: MemoryViewModel, ui: SkillsUi, drafts: Boolean) {
    // Only one id is held, so at most one row is expanded at a time, and skill rows and app
    // knowledge rows compete for the same slot.
    var viewing by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<SkillRow?>(null) }
    var acting by remember { mutableStateOf<SkillRow?>(null) }
    // Tapping the open row collapses it, and tapping another moves the expansion there: with
    // viewing "a", toggle("b") gives "b", then toggle("b") gives null.
    fun toggle(id: String) { viewing = if (viewing == id) null else id }

    if (drafts) {
        if (ui.drafts.isNotEmpty()) {
            GroupLabel(stringResource(R.string.skills_drafts))
            GroupCard {
                // Draft rows expand on tap instead of opening the action sheet, and their accept
                // button approves the draft with its current text.
                ui.drafts.forEachIndexed { index, row ->
                    Column(Modifier.testTag("skill-row")) {
                        ListRow(title = row.display, subtitle = row.description.takeIf(String::isNotBlank),
                            isFirst = index == 0, onClick = { toggle(row.id) })
                        SkillBody(row, expanded = viewing == row.id)
                        RowActions {
                            HanaButton(stringResource(R.string.skills_accept_try),
                                onClick = { vm.approveSkill(row.id) }, size = ButtonSize.Small)
                            // Setting editing opens the markdown dialog further down, and saving
                            // there approves the draft with the edited text.
                            HanaButton(stringResource(R.string.edit_it),
                                onClick = { editing = row }, kind = ButtonKind.Tonal,
                                size = ButtonSize.Small)
                            HanaButton(stringResource(R.string.no_thanks),
                                onClick = { vm.rejectSkill(row.id) }, kind = ButtonKind.Tonal,
                                size = ButtonSize.Small)
                        }
                    }
                }
            }
        }
        // Only Draft-stage app knowledge appears here; every other stage is listed in the
        // non-draft branch.
        val appDrafts = ui.appKnowledge.filter { it.stage == AppKnowledgeStage.Draft }
        if (appDrafts.isNotEmpty()) {
            GroupLabel(stringResource(R.string.skills_app_drafts))
            GroupCard {
                appDrafts.forEachIndexed { index, row ->
                    AppKnowledgeItem(vm, row, index == 0, viewing == row.id,
                        onToggle = { toggle(row.id) })
                }
            }
        }
    } else {
        GroupLabel(stringResource(R.string.skills_mine))
        GroupCard {
            // The note only adds to the card; the loop below still runs and draws nothing for an
            // empty list.
            if (ui.installed.isEmpty())
                EmptyNote(stringResource(R.string.skills_empty))
            ui.installed.forEachIndexed { index, skill ->
                val badge = when {
                    skill.suspended -> stringResource(R.string.skills_suspended)
                    skill.trial -> stringResource(R.string.skills_trial)
                    else -> null
                }
                // Null parts are dropped and the rest are joined, so a user-created trial skill
                // with recent projects ["a","b"] gets three parts, the last listing "a · b".
                // ifEmpty turns an empty recent list into null so no recent phrase appears, and a
                // skill with none of these gets an empty string.
                val meta = listOfNotNull(
                    skill.userCreated.let { if (it) stringResource(R.string.skills_user_created) else null },
                    badge,
                    skill.recent.ifEmpty { null }?.let { projects ->
                        stringResource(R.string.skills_recent, projects.joinToString(" · "))
                    }
                ).joinToString(" · ")
                Column(Modifier.testTag("skill-row")) {
                    ListRow(title = skill.display, subtitle = skill.description.takeIf(String::isNotBlank),
                        isFirst = index == 0, meta = meta,
                        onClick = { acting = skill }) {
                        // The switch reads as on when the skill is not suspended, and flipping it
                        // calls restoreSkill or suspendSkill by name rather than id.
                        HanaSwitch(
                            checked = !skill.suspended,
                            onCheckedChange = { enabled ->
                                if (enabled) vm.restoreSkill(skill.name) else vm.suspendSkill(skill.name)
                            }
                        )
                    }
                    SkillBody(skill, expanded = viewing == skill.id)
                }
            }
        }
        // filterNot keeps every non-Draft stage, including trial, verified and archived rows.
        val transferred = ui.appKnowledge.filterNot { it.stage == AppKnowledgeStage.Draft }
        if (transferred.isNotEmpty()) {
            GroupLabel(stringResource(R.string.skills_app_knowledge))
            GroupCard {
                transferred.forEachIndexed { index, row ->
                    AppKnowledgeItem(vm, row, index == 0, viewing == row.id,
                        onToggle = { toggle(row.id) })
                }
            }
        }
    }

    // The actions here do not reset acting; only onDismiss clears it. The restore entry appears
    // only when canRestore is true, and delete works by name.
    acting?.let { row ->
        ActionSheet(
            title = row.display,
            actions = listOfNotNull(
                SheetAction(
                    stringResource(if (viewing == row.id) R.string.skills_hide_full else R.string.skills_view_full),
                    onClick = { toggle(row.id) }),
                if (row.canRestore) SheetAction(stringResource(R.string.skills_restore_prev),
                    onClick = { vm.restorePreviousSkill(row.name) }) else null,
                SheetAction(stringResource(R.string.confirm_delete), destructive = true,
                    onClick = { vm.deleteSkill(row.name) })
            ),
            onDismiss = { acting = null }
        )
    }

    editing?.let { row ->
        var markdown by remember(row.id) { mutableStateOf(row.markdown) }
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.approveSkill(row.id, markdown)
                    editing = null
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.acc_cancel)) } },
            title = { Text(stringResource(R.string.skill_editor_title)) },
            text = {
                KeyboardDismissArea {
                    OutlinedTextField(markdown, { markdown = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp)
                            .keepsKeyboard().testTag("skill-markdown"))
                }
            }
        )
    }
}

@Composable
private fun AppKnowledgeItem(
    vm: MemoryViewModel,
    row: AppKnowledgeRow,
    first: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    // The branches are checked in order, so a replaced row is labelled replaced whatever its
    // stage, and a Draft is labelled as a revision or an addition by its revision flag. Any stage
    // not named falls through to the archived label.
    val detail = when {
        row.replaced -> tr(R.string.skills_app_replaced)
        row.stage == AppKnowledgeStage.Draft -> tr(if (row.revision)
            R.string.skills_app_revision else R.string.skills_app_addition)
        row.stage == AppKnowledgeStage.Trial -> stringResource(R.string.skills_trial)
        row.stage == AppKnowledgeStage.Verified -> tr(R.string.skills_verified)
        else -> tr(R.string.skills_archived)
    }
    Column {
        ListRow(title = row.name, subtitle = detail, isFirst = first, onClick = onToggle)
        ChangesAndText(row.changedLines, row.markdown, expanded)
        RowActions {
            HanaButton(
                stringResource(if (expanded) R.string.skills_hide_full else R.string.skills_view_full),
                onClick = onToggle, size = ButtonSize.Small, kind = ButtonKind.Tonal
            )
            // Drafts get both accept and archive buttons, while trial rows get only archive.
            // Verified and replaced rows get neither.
            if (row.stage == AppKnowledgeStage.Draft)
                HanaButton(stringResource(R.string.skills_accept_try),
                    onClick = { vm.approveAppDraft(row.id) }, size = ButtonSize.Small)
            if (row.stage != AppKnowledgeStage.Verified && !row.replaced)
                HanaButton(stringResource(R.string.skills_archive),
                    onClick = { vm.rejectAppDraft(row.id) }, size = ButtonSize.Small,
                    kind = ButtonKind.Tonal)
        }
    }
}

@Composable
private fun SkillBody(row: SkillRow, expanded: Boolean) {
    // Passes the skill's changed lines and markdown straight through, so skills and app knowledge
    // share one body layout.
    ChangesAndText(row.changedLines, row.markdown, expanded)
}

@Composable
private fun ChangesAndText(changedLines: List<String>, markdown: String, expanded: Boolean) {
    val c = HanaTheme.colors
    // When there are no changes and the row is collapsed, nothing is drawn, so no empty padded
    // column is left under the row.
    if (changedLines.isEmpty() && !expanded) return
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
        if (changedLines.isNotEmpty()) {
            Text(stringResource(R.string.skills_changed_lines), color = c.ink3,
                style = HanaType.hint)
            // A line starting with "+" is coloured as ok; every other line, including one with no
            // prefix, gets the bad colour.
            changedLines.forEach { line ->
                Text(line, color = if (line.startsWith("+")) c.ok else c.bad,
                    style = HanaType.hint)
            }
        }
        // The full markdown appears only while expanded, below any changed lines.
        if (expanded) Text(markdown, modifier = Modifier.padding(top = 6.dp),
            color = c.ink2, style = HanaType.hint)
    }
}
