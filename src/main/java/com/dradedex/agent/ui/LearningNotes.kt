/*
 * Adds one lazy-list item under a chat exchange that lists its memory and skill notes. Each note
 * becomes a line of text followed by action links, which call ChatViewModel with the exchange's
 * run id. learningNotes picks each note's links from its fields, and NoteLine places the text with
 * the links to its right.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dradedex.agent.R
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

// 실행 기록이 있고 기억·기술 메모가 있을 때, 메모마다 한 줄과 그에 맞는 링크를 붙인다.
fun LazyListScope.learningNotes(index: Int, ex: Exchange, vm: ChatViewModel) {
    // Without a run id no item is added at all, including for notes that only offer a view link.
    val runId = ex.runId ?: return
    if (ex.memoryNotes.isEmpty() && ex.skillNotes.isEmpty()) return
    // The key embeds the exchange index, so notes items stay distinct while indices differ.
    item(key = "m$index") {
        Column(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 8.dp)
                .testTag("learning-notes"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ex.memoryNotes.forEach { note ->
                NoteLine(vm.noteText(note)) {
                    // A pending note gets approve and reject links. Otherwise, a note with an undo
                    // token gets an undo link. If both are set, pendingId wins, and a note with
                    // neither shows text only.
                    when {
                        note.pendingId != null -> {
                            Link(stringResource(R.string.ok_yes)) { vm.approveNote(runId, note) }
                            Link(stringResource(R.string.no_thanks)) { vm.rejectNote(runId, note) }
                        }
                        note.undoToken != null ->
                            Link(stringResource(R.string.undo)) { vm.undoNote(runId, note) }
                    }
                }
            }
            ex.skillNotes.forEach { note ->
                NoteLine(note.text) {
                    // These checks are independent, so a note with both a draft id and a suspended
                    // value shows three links.
                    if (note.draftId != null) Link(stringResource(R.string.take_a_look)) { vm.viewSkill(note) }
                    if (note.suspended != null) {
                        Link(stringResource(R.string.restore)) { vm.restoreSkill(runId, note) }
                        Link(stringResource(R.string.confirm_delete)) { vm.deleteSkill(runId, note) }
                    }
                }
            }
        }
    }
}

/** 한 줄의 말과 딱지. 링크는 말 오른쪽에 붙는다. */
@Composable
private fun NoteLine(text: String, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text take the width the links leave, pushing the links to the right
        // edge.
        Text(text, modifier = Modifier.weight(1f), color = HanaTheme.colors.ink3, style = HanaType.hint)
        content()
    }
}
