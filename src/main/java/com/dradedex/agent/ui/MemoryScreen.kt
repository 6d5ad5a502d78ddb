/*
 * Renders the memory and skills page as a sub-page body plus overlay dialogs, driven by view-model
 * ui state and by flags held in this composable. The flags for acting row, edited row, adding and
 * searching are shared with the sub-page body, and user changes go out through view-model calls
 * such as setPinned, delete, edit, add and search. One edit dialog serves both editing and adding;
 * when adding, its kind picker uses a chip index that maps into KIND_GROUPS. Clearing memory walks
 * through two confirmation stages read from ui.clearStage.
 */
package com.dradedex.agent.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.core.memory.MemoryKind
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.ui.components.ActionSheet
import com.dradedex.agent.ui.components.BarIconButton
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.KeyboardDismissArea
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.SelectChip
import com.dradedex.agent.ui.components.SheetAction
import com.dradedex.agent.ui.components.SubPage
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/**
 * One tag per Segment entry, built from the enum name, so an entry named Skills gets
 * "segment-Skills"; order follows Segment.entries.
 */
internal val SEGMENT_TAGS = Segment.entries.map { "segment-${it.name}" }

// 分组顺序与 KIND_NAMES 一一对应，编辑对话框按序号取类别
internal val KIND_GROUPS: List<Pair<MemoryKind, String>>
    get() = listOf(
        MemoryKind.fact to tr(R.string.memory_about_you),
        MemoryKind.preference to tr(R.string.memory_preferences),
        MemoryKind.procedure to tr(R.string.memory_procedures),
    )
/**
 * A getter like KIND_GROUPS, so labels are looked up through tr on every read; index 0 must stay
 * the fact kind because EditDialog shows its hint for any other index.
 */
internal val KIND_NAMES
    get() = listOf(
        tr(R.string.memory_fact),
        tr(R.string.memory_preferences),
        tr(R.string.memory_procedures),
    )

/** 记忆与技能页。 */
@Composable
fun MemoryScreen(vm: MemoryViewModel, onBack: () -> Unit) {
    // Back press goes straight to onBack, whatever dialog flags are set.
    BackHandler(onBack = onBack)
    // The State object itself is handed to the sub-page, while ui is the snapshot this composable
    // reads for its dialogs.
    val uiState = vm.ui.collectAsState()
    val ui = uiState.value
    // Only this screen reads editRow, so it uses a delegate; the other flags stay State holders
    // because they are shared with MemoryScreenSubPage.
    var editRow by remember { mutableStateOf<Row?>(null) }
    val acting = remember { mutableStateOf<Row?>(null) }
    val adding = remember { mutableStateOf(false) }
    // Only the search flag uses rememberSaveable, so it survives configuration changes while the
    // other flags reset.
    val searching = rememberSaveable { mutableStateOf(false) }
    // 仅记忆段有搜索按钮
    val showSearch = ui.segment != Segment.Skills

    // The toggle flips searching first and then checks it, so turning search off also calls
    // vm.search(""); turning it on leaves the query untouched.
    SubPage(
        title = stringResource(R.string.memory_and_skills),
        onBack = onBack,
        action = if (showSearch) {
            { BarIconButton(HanaIcons.search, stringResource(R.string.search),
                { searching.value = !searching.value; if (!searching.value) vm.search("") }) }
        } else null,
    ) {
        MemoryScreenSubPage(vm, showSearch, uiState, searching, acting, adding).Content(this)
    }

    // 行操作菜单：编辑 / 置顶或取消置顶 / 删除
    acting.value?.let { r ->
        ActionSheet(title = r.content, actions = listOf(
            SheetAction(stringResource(R.string.edit_it), onClick = { editRow = r }),
            SheetAction(stringResource(if (r.pinned) R.string.unpin else R.string.pin), onClick = { vm.setPinned(r.id, !r.pinned) }),
            SheetAction(stringResource(R.string.confirm_delete), destructive = true, onClick = { vm.delete(r.id) }),
        ), onDismiss = { acting.value = null })
    }
    // The action sheet's edit item sets this without clearing acting; acting is cleared only by
    // the sheet's onDismiss.
    editRow?.let { r ->
        EditDialog(stringResource(R.string.edit_it), r.content, r.keywords, onDismiss = { editRow = null },
            onSave = { c, k, _ -> vm.edit(r.id, c, k); editRow = null })
    }
    // 新建：同一编辑对话框，多出类别选择
    if (adding.value) {
        // Add passes the chosen kind to vm.add, while the edit dialog above ignores the third
        // argument and keeps the row's kind.
        EditDialog(stringResource(R.string.memory_add), "", emptyList(), onDismiss = { adding.value = false }, withKind = true,
            onSave = { c, k, kind -> vm.add(kind, c, k); adding.value = false })
    }
    ui.message?.let {
        // Both the outside-tap dismissal and the button use MemoryScreenDismissMessage(vm).
        AlertDialog(onDismissRequest = MemoryScreenDismissMessage(vm), confirmButton = { TextButton(onClick = MemoryScreenDismissMessage(vm)) { Text("好") } }, text = { Text(it) })
    }
    // 清空记忆需两段确认
    if (ui.clearStage > 0) {
        // Stage 1 shows the question, its body and a next button in the accent color; stage 2
        // shows the final warning and a confirm button in the bad color.
        AlertDialog(onDismissRequest = CancelClearAction(vm), title = { Text(stringResource(if (ui.clearStage == 1) R.string.memory_clear_q else R.string.memory_clear_sure)) },
            text = { Text(stringResource(if (ui.clearStage == 1) R.string.memory_clear_body else R.string.memory_clear_final)) },
            confirmButton = {
                TextButton(onClick = MemoryScreenConfirmClear(vm), modifier = Modifier.testTag("confirm-clear")) {
                    Text(stringResource(if (ui.clearStage == 2) R.string.memory_clear_confirm else R.string.memory_clear_next),
                        color = if (ui.clearStage == 2) HanaTheme.colors.bad else HanaTheme.colors.accent)
                }
            },
            dismissButton = { TextButton(onClick = CancelClearAction(vm)) { Text(stringResource(R.string.cancel)) } })
    }
}

/** 带开关的能力行。 */
@Composable internal fun SwitchRow(title: String, subtitle: String, checked: Boolean, highlighted: Boolean = false, onChange: (Boolean) -> Unit) {
    // The row gets no onClick of its own; only the trailing switch reports changes through
    // onChange.
    ListRow(null, title = title, subtitle = subtitle, highlighted = highlighted,
        trailing = { HanaSwitch(checked, onChange) })
}

/**
 * With onEdit null, ListRow receives a null onClick.
 */
@Composable internal fun MemoryRow(row: Row, first: Boolean, onEdit: (() -> Unit)?) {
    // 元信息：置顶前缀紧接来源；替换过旧内容时另起一行注明
    val metaText = listOfNotNull(
        (if (row.pinned) stringResource(R.string.memory_pinned_prefix) else "") + row.sourceLine,
        row.replaces?.let { stringResource(R.string.memory_was, it) },
    ).joinToString("\n")
    // The Box exists only to carry the "memory-row" test tag around the ListRow.
    Box(Modifier.testTag("memory-row")) {
        ListRow(
            null,
            title = row.content,
            subtitle = metaText,
            first = first,
            onClick = onEdit,
        )
    }
}

@Composable fun Link(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Text(text, Modifier.clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 2.dp),
        color = HanaTheme.colors.accent, style = HanaType.hint, fontWeight = FontWeight.Medium)
}

/**
 * 编辑记忆：关键词以空格分隔。
 * withKind 时额外显示类别选择（新建用）。
 */
@Composable
private fun EditDialog(title: String, initialText: String, initialWords: List<String>,
                       onDismiss: () -> Unit, withKind: Boolean = false,
                       onSave: (String, List<String>, MemoryKind) -> Unit) {
    // These remember calls have no keys, so state is seeded only when the dialog enters
    // composition; a new initialText while it stays shown does not reset the fields.
    var kindIndex by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf(initialText) }
    var words by remember { mutableStateOf(initialWords.joinToString(" ")) }
    // Splitting on runs of whitespace and dropping blanks turns "  a  b " into ["a", "b"] and an
    // empty field into an empty list.
    val doSave = {
        val keywords = words.split(Regex("\\s+")).filter { it.isNotBlank() }
        onSave(text, keywords, KIND_GROUPS[kindIndex].first)
    }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(title) },
        confirmButton = { TextButton(onClick = doSave, modifier = Modifier.testTag("memory-save")) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        text = {
            // 点空白处收起键盘
            KeyboardDismissArea {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    if (withKind) {
                        // 类别选择；非事实类附提示
                        androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                            // Chip index i is the same index later used in KIND_GROUPS, so both
                            // lists must keep the same order and length.
                            KIND_NAMES.forEachIndexed { i, n ->
                                SelectChip(n, selected = kindIndex == i, onClick = { kindIndex = i })
                            }
                        }
                        if (kindIndex != 0)
                            Caption("改这条不会动过去的消息；建议类记忆下次才起作用")
                    }
                    // The content field allows multiple lines, while the keyword field below keeps
                    // FieldInput's default singleLine.
                    FieldInput(text, { text = it }, Modifier, singleLine = false)
                    Caption("关键词用空格分开")
                    FieldInput(words, { words = it }, Modifier, placeholder = "关键词（空格分隔）")
                }
            }
        })
}
