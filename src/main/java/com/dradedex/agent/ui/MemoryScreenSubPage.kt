/*
 * Draws the memory screen body from uiState each time it recomposes: an optional broken notice, a
 * three-way segment switch, an optional search field, the selected segment's content, and then the
 * switches and clear rows that appear under every segment. The segment and search callbacks are
 * remembered per vm, so they stay the same objects across recompositions. The searching flag is
 * only read here, while acting and adding are passed down to the row and add-row content.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.EmptyNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.SearchField
import com.dradedex.agent.ui.components.SegmentedControl

/** The memory screen's page body. */
internal class MemoryScreenSubPage(
    private val vm: MemoryViewModel,
    private val searchable: Boolean,
    private val uiState: State<MemoryUi>,
    private val searching: MutableState<Boolean>,
    private val acting: MutableState<Row?>,
    private val adding: MutableState<Boolean>,
) {
    @Composable
    fun Content(subPage: ColumnScope) {

            if (uiState.value.brokenNotice != null) {
                GroupCard { MemoryScreenBrokenNotice(uiState.value.brokenNotice) }
            }

            // The count comes from MemoryUi.pendingCount, so 2 pending memories plus 1 skill draft
            // give the counted label with 3, and at 0 the plain label is used.
            val pendingLabel = if (uiState.value.pendingCount > 0) {
                stringResource(R.string.memory_pending_n, uiState.value.pendingCount)
            } else {
                stringResource(R.string.memory_pending)
            }
            // The labels must follow the order of Segment.entries, because both selected and
            // onSelect translate between a segment and its list index.
            SegmentedControl(
                labels = listOf(
                    stringResource(R.string.memory_memory),
                    stringResource(R.string.memory_skills),
                    pendingLabel,
                ),
                selected = Segment.entries.indexOf(uiState.value.segment),
                onSelect = remember(vm) { { i: Int -> vm.select(Segment.entries[i]) } },
                tags = SEGMENT_TAGS,
            )

            // A non-empty query keeps the field on screen even after searching turns false, so an
            // active filter stays visible.
            if (searchable && (searching.value || uiState.value.query.isNotEmpty())) {
                SearchField(
                    value = uiState.value.query,
                    onValueChange = remember(vm) { SearchAction(vm) },
                    placeholder = stringResource(R.string.search),
                    modifier = Modifier.testTag("memory-search"),
                )
            }

            when (uiState.value.segment) {
                Segment.Memories -> {
                    if (uiState.value.rows.isEmpty()) {
                        GroupLabel("")
                        // A query of only spaces still shows the search field but gives the empty
                        // message rather than not found, because this checks isBlank.
                        EmptyNote(
                            if (uiState.value.query.isBlank()) {
                                stringResource(R.string.memory_empty)
                            } else {
                                stringResource(R.string.not_found)
                            },
                        )
                    }
                    // Groups appear in KIND_GROUPS order, and a group is skipped when no row
                    // matches it, so rows of a kind not listed there get no group.
                    for ((kind, title) in KIND_GROUPS) {
                        val rows = uiState.value.rows.filter { it.kind == kind }
                        if (rows.isEmpty()) continue
                        GroupLabel(title)
                        GroupCard {
                            MemoryRowsContent(rows, acting)(this)
                        }
                    }
                    GroupLabel("")
                    // The add row is shown even when there are no rows.
                    GroupCard {
                        MemoryScreenAddRowContent(adding)
                    }
                }

                Segment.Skills -> {
                    SkillsSection(vm, uiState.value.skills, drafts = false)
                }

                Segment.Pending -> {
                    // The empty note follows pendingCount, which also counts skill drafts and
                    // draft app knowledge, while the card below follows only pending memories.
                    // With one skill draft and no pending memories neither one shows, and the
                    // draft appears in the skills section below.
                    if (uiState.value.pendingCount == 0) {
                        GroupLabel("")
                        EmptyNote(stringResource(R.string.memory_nothing_pending))
                    }
                    if (uiState.value.pending.isNotEmpty()) {
                        GroupLabel(stringResource(R.string.memory_pending_title))
                        GroupCard {
                            MemoryRowList(uiState.value, vm)
                        }
                    }
                    // Only drafts are shown here, and the Skills segment passes drafts = false.
                    SkillsSection(vm, uiState.value.skills, drafts = true)
                }
            }

            GroupLabel(stringResource(R.string.memory_switches))
            GroupCard {
                MemorySwitchList(vm, uiState.value)
            }

            // Clearing everything goes through a confirm stage (see MemoryUi.clearStage).
            GroupCard {
                MemoryClearRow(vm)
            }
        }

}
