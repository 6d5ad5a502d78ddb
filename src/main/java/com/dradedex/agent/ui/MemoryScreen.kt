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
import com.dradedex.agent.ui.components.SheetAction
import com.dradedex.agent.ui.components.SubPage
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/**
 * Gives one test tag per segment, in entries order, for example "segment-Memory".
 */
private val SEGMENT_TAGS = Segment.entries.map { "segment-${it.name}" }

// 分组顺序与 KIND_NAMES 一一对应，编辑对话框按序号取类别
private val KIND_GROUPS: List<Pair<MemoryKind, String>>
    get() = listOf(
        MemoryKind.fact to tr(R.string.memory_about_you),
        MemoryKind.preference to tr(R.string.memory_preferences),
        MemoryKind.procedure to tr(R.string.memory_procedures),
    )
/**
 * The order here must match KIND_GROUPS, because EditDialog uses one chip index to look up both
 * the label and the kind. Index 0 is the fact kind. Both lists are getters, so tr runs on each
 * read and picks up the current language.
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
    BackHandler(onBack = onBack)
    val ui by vm.ui.collectAsState()
    var editRow by remember { mutableStateOf<Row?>(null) }
    var actionRow by remember { mutableStateOf<Row?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    // This is saveable, so search mode survives recreation, while the dialog and sheet flags above
    // reset.
    var searching by rememberSaveable { mutableStateOf(false) }
    // 仅记忆段有搜索按钮
    val showSearch = ui.segment != Segment.Skills

    SubPage(
        title = stringResource(R.string.memory_and_skills),
        onBack = onBack,
        action = if (showSearch) {
            { BarIconButton(HanaIcons.search, stringResource(R.string.search),
                { searching = !searching; if (!searching) vm.search("") }) }
        } else null,
    ) {
        RowSpacer()
        // Labels and tags are both built in Segment.entries order, so ordinal and entries[it] map
        // between index and segment consistently.
        Segmented(
            labels = Segment.entries.map { s ->
                when (s) {
                    Segment.Memory -> stringResource(R.string.memory_main)
                    Segment.Skills -> stringResource(R.string.memory_skills)
                }
            },
            selectedIndex = ui.segment.ordinal,
            onSelect = { vm.setSegment(Segment.entries[it]) },
            tags = SEGMENT_TAGS,
        )
        when (ui.segment) {
            Segment.Memory -> {
                if (searching) {
                    RowSpacer()
                    Searchbar(ui.query, vm::search, Modifier.padding(horizontal = 16.dp))
                }
                Caption(stringResource(R.string.memory_capture_hint))
                Link(stringResource(R.string.memory_add)) { showAdd = true }
                // 点条目打开操作菜单
                if (ui.rows.isEmpty()) HintSurface(stringResource(R.string.memory_empty))
                KIND_GROUPS.forEachIndexed { gi, (kind, gName) ->
                    val grows = ui.rows.filter { it.kind == kind.name }
                    if (grows.isNotEmpty()) {
                        Tag(gName, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                        GroupCard {
                            grows.forEachIndexed { i, r ->
                                MemoryRow(r, ui.highlightId == r.id, onClick = { actionRow = r });
                                // Dividers go only between rows, never after the last one.
                                if (i < grows.lastIndex) RowDivider()
                            }
                        }
                        // The spacer goes after every group except the last one in KIND_GROUPS,
                        // whether or not the groups after it have rows.
                        if (gi < KIND_GROUPS.lastIndex) Spacer(Modifier.height(Space.lg))
                    }
                }
            }
            Segment.Skills -> {
                SwitchRow("信息与即时", "贴近最新消息与各方动态", ui.infoEnabled, onChange = vm::setInfo)
                SwitchRow("那阵\u201C感觉\u201D", "在合适的时机，用一句大实话回应你刚才说的话", ui.moodEnabled, onChange = vm::setMood)
                // 尚未开放的能力只展示说明
                UpcomingSkillRow("自动同步待办与剪贴板", "接入系统剪贴板与日程，待后端就绪")
                UpcomingSkillRow("定时任务", "让她按时做一件事，待后端就绪")
                UpcomingSkillRow("通知监听", "感知通知里的待办与重要日程，待后端就绪")
                UpcomingSkillRow("屏幕理解与操作", "看懂当前界面、替你点选，待后端就绪")
                UpcomingSkillRow("读懂更远的消息", "把多条消息串起来看重点，待后端就绪")
                UpcomingSkillRow("主动建议待办", "后台复核后，择优问一句要不要记上")
                UpcomingSkillRow("自动化先锋（逐项开关与草稿留底）", "完成前二十次温和的代办后，开放的边角按需解锁")
                UpcomingSkillRow("信息与即时（逐项开关）", "后端尚未上线，待本地微调层接入后解锁")
                UpcomingSkillRow("那阵\u201C感觉\u201D（逐项开关）", "后端尚未上线，待本地微调层接入后解锁")
                UpcomingSkillRow("共情语调", "四档可选，跟安全工呼叫共用，当前档位：\u201C安静\u201D")
                UpcomingSkillRow("主动提及档次", "四档可选，当前档位：\u201C平静\u201D")
            }
        }
        RowSpacer()
    }

    // 行操作菜单：编辑 / 置顶或取消置顶 / 删除
    actionRow?.let { r ->
        ActionSheet(title = r.content, actions = listOf(
            SheetAction(stringResource(R.string.edit_it), onClick = { editRow = r }),
            SheetAction(stringResource(if (r.pinned) R.string.unpin else R.string.pin), onClick = { vm.setPinned(r.id, !r.pinned) }),
            SheetAction(stringResource(R.string.confirm_delete), destructive = true, onClick = { vm.delete(r.id) }),
        ), onDismiss = { actionRow = null })
    }
    // Editing ignores the kind argument, so an existing memory keeps its category.
    editRow?.let { r ->
        EditDialog(stringResource(R.string.edit_it), r.content, r.keywords, onDismiss = { editRow = null },
            onSave = { c, k, _ -> vm.edit(r.id, c, k); editRow = null })
    }
    // 新建：同一编辑对话框，多出类别选择
    if (showAdd) {
        // A new memory starts with empty text and keywords and shows the kind chips.
        EditDialog(stringResource(R.string.memory_add), "", emptyList(), onDismiss = { showAdd = false }, withKind = true,
            onSave = { c, k, kind -> vm.add(kind, c, k); showAdd = false })
    }
    ui.message?.let {
        // Both the outside dismiss and the button clear the message through the same call.
        AlertDialog(onDismissRequest = vm::dismissMessage, confirmButton = { TextButton(onClick = vm::dismissMessage) { Text("好") } }, text = { Text(it) })
    }
    // 清空记忆需两段确认
    if (ui.clearStage > 0) {
        // Stage 1 asks the question and offers Next. Stage 2 is the final step, with a destructive
        // confirm. Dismissing at either stage calls cancelClear.
        AlertDialog(onDismissRequest = vm::cancelClear, title = { Text(stringResource(if (ui.clearStage == 1) R.string.memory_clear_q else R.string.memory_clear_sure)) },
            text = { Text(stringResource(if (ui.clearStage == 1) R.string.memory_clear_body else R.string.memory_clear_final)) },
            confirmButton = {
                TextButton(onClick = vm::confirmClear, modifier = Modifier.testTag("confirm-clear")) {
                    Text(stringResource(if (ui.clearStage == 2) R.string.memory_clear_confirm else R.string.memory_clear_next),
                        color = if (ui.clearStage == 2) Destructive else Accent)
                }
            },
            dismissButton = { TextButton(onClick = vm::cancelClear) { Text(stringResource(R.string.cancel)) } })
    }
}

/** 带开关的能力行。 */
@Composable internal fun SwitchRow(title: String, subtitle: String, checked: Boolean, highlighted: Boolean = false, onChange: (Boolean) -> Unit) {
    ListRow(null, title = title, subtitle = subtitle, highlighted = highlighted,
        trailing = { HanaSwitch(checked, onChange) })
}

/**
 * The pinned prefix sits directly in front of the source. For example, a pinned row with a
 * replaces value gives "<prefix><source>\n<was …>". With no replaces value there is one line.
 */
@Composable private fun MemoryRow(row: Row, highlighted: Boolean, onClick: () -> Unit) {
    // 元信息：置顶前缀紧接来源；替换过旧内容时另起一行注明
    val metaText = listOfNotNull(
        (if (row.pinned) stringResource(R.string.memory_pinned_prefix) else "") + row.source,
        row.replaces?.let { stringResource(R.string.memory_was, it) },
    ).joinToString("\n")
    // The tag sits on a wrapping Box so tests can find each memory row.
    Box(Modifier.testTag("memory-row")) {
        ListRow(
            null,
            title = row.content,
            subtitle = metaText,
            highlighted = highlighted,
            onClick = onClick,
        )
    }
}

@Composable fun Link(text: String, onClick: () -> Unit) {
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
    // Starts at 0, the fact kind. It is remembered without a key, so the choice only resets when
    // the dialog leaves composition.
    var kindIndex by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf(initialText) }
    var words by remember { mutableStateOf(initialWords.joinToString(" ")) }
    // Any run of whitespace separates keywords, and blank pieces are dropped. For example, " a  b
    // " gives ["a", "b"], and an empty field gives an empty list.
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
                            KIND_NAMES.forEachIndexed { i, n ->
                                Chip(n, selected = kindIndex == i, onClick = { kindIndex = i })
                            }
                        }
                        // Any choice other than index 0, the fact chip, shows the hint.
                        if (kindIndex != 0)
                            Caption("改这条不会动过去的消息；建议类记忆下次才起作用")
                    }
                    FieldInput(text, { text = it }, Modifier, singleLine = false)
                    Caption("关键词用空格分开")
                    FieldInput(words, { words = it }, Modifier, placeholder = "关键词（空格分隔）")
                }
            }
        })
}
