/*
 * Builds the memory screen's single UI state and routes user actions to the memory store, personal
 * skills and app-knowledge drafts. `ui` combines the local user-driven state, the stored items,
 * the settings switches, a broken-store notice and a skills version counter. Each combine run
 * re-filters items by the query and reads skills directly. Actions write to the stores, and
 * rejections become a one-shot `message` in local state. Skill actions bump `skillsVersion`,
 * because skills are not a flow and would not otherwise trigger a recompute.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.core.assembly.knownToolNames
import com.dradedex.agent.core.assembly.knownTools
import com.dradedex.agent.core.knowledge.AppKnowledgeDraftStore
import com.dradedex.agent.core.memory.MemoryIndex
import com.dradedex.agent.core.memory.MemoryItem
import com.dradedex.agent.core.memory.MemoryKind
import com.dradedex.agent.core.memory.MemoryRejected
import com.dradedex.agent.core.memory.MemorySource
import com.dradedex.agent.core.memory.MemoryStatus
import com.dradedex.agent.core.memory.MemoryStore
import com.dradedex.agent.core.skills.PersonalSkill
import com.dradedex.agent.core.skills.PersonalSkills
import com.dradedex.agent.core.skills.SkillDrafter
import com.dradedex.agent.core.skills.SkillStatus
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.i18n.uiLocale
import com.dradedex.agent.settings.MemorySettings
import com.dradedex.agent.settings.MemorySwitches
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * By default `wipe` clears the store and `clock` reads system time; both can be replaced, for
 * example in tests.
 */
class MemoryViewModel(
    private val store: MemoryStore,
    private val settings: MemorySettings,
    private val skills: PersonalSkills?,
    scope: CoroutineScope,
    brokenNotice: StateFlow<String?> = MutableStateFlow(null),
    private val wipe: () -> Unit = { store.clearAll() },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onForgotten: (String) -> Unit = {},
    private val toolNames: Set<String> = knownToolNames(),
    private val scriptTool: String? = knownTools().nameOf(Verb.RunBundledScript),
    private val runnableScripts: Set<String> = emptySet(),
    private val appDrafts: AppKnowledgeDraftStore? = null,
) {
    // Only segment, query, message and clearStage matter here, because combine overwrites the
    // other fields on every emission.
    private val local = MutableStateFlow(MemoryUi())
    // The counter's value is ignored in combine; each increment only forces `skillsUi()` to be
    // read again.
    private val skillsVersion = MutableStateFlow(0)

    val ui: StateFlow<MemoryUi> =
        combine(local, store.items, settings.switches, brokenNotice, skillsVersion)
        { ui, items, switches, notice, _ ->
            // 検索語が空なら全件（新しい順）、語があれば MemoryIndex で探す
            val filtered =
                if (ui.query.isBlank()) items.sortedByDescending { it.updatedAt }
                else MemoryIndex(items).search(ui.query, items.size.coerceAtLeast(1), true).map { it.first }
            // Pending items and active items go to separate lists, and items with any other status
            // are shown in neither.
            ui.copy(
                pending = filtered.filter { it.status == MemoryStatus.pending }.map(::row),
                rows = filtered.filter { it.status == MemoryStatus.active }.map(::row),
                brokenNotice = notice,
                switches = switches,
                skills = skillsUi(),
            )
        }.stateIn(scope, SharingStarted.Eagerly, MemoryUi())

    fun select(segment: Segment) = local.update { it.copy(segment = segment) }
    fun search(query: String) = local.update { it.copy(query = query) }
    fun dismissMessage() = local.update { it.copy(message = null) }

    /** 本文と読みを直す */
    fun edit(id: String, content: String, keywords: List<String>) {
        // Only a `MemoryRejected` failure produces a message; any other exception, or a success,
        // leaves the UI unchanged.
        report(store.update(id, content, keywords, MemorySource("manual", atMs = clock())).exceptionOrNull())
    }

    /** ピン留めを切り替える */
    fun setPinned(id: String, pinned: Boolean) = store.setPinned(id, pinned)

    /** 忘れる。成功したときだけ onForgotten に知らせる */
    fun delete(id: String) {
        // A failed forget is ignored, so callers are not told about an id that still exists.
        if (store.forget(id).isSuccess) onForgotten(id)
    }

    /** 保留中の記憶を承認する */
    fun approve(id: String) = store.approve(id)

    /** 却下＝忘れる */
    fun reject(id: String) = delete(id)

    /** 手入力で記憶を足す */
    fun add(kind: MemoryKind, content: String, keywords: List<String>) {
        report(store.add(kind, content, keywords, MemorySource("manual", atMs = clock())).exceptionOrNull())
    }

    /** 全削除は二段確認。段数は MemoryUi.clearStage */
    fun requestClear() = local.update { it.copy(clearStage = 1) }
    fun cancelClear() = local.update { it.copy(clearStage = 0) }
    // Stage 0 stays 0, stage 1 moves to 2, and stage 2 wipes and then resets to 0, so a wipe needs
    // request, confirm, confirm.
    fun confirmClear() {
        val stage = local.value.clearStage
        if (stage == 2) wipe()
        local.update { it.copy(clearStage = if (stage == 1) 2 else 0) }
        // Bumps the version so skills are read again after each step, including a wipe.
        skillsChanged()
    }

    fun setSwitches(transform: (MemorySwitches) -> MemorySwitches) = settings.update(transform)

    // Any rejection code not listed falls back to the generic not-changed text.
    private fun report(e: Throwable?) {
        (e as? MemoryRejected)?.code?.let {
            val text = when (it) {
                "too_long" -> tr(R.string.memory_too_long)
                "sensitive" -> tr(R.string.memory_sensitive)
                "memory_full" -> tr(R.string.memory_full)
                "unavailable" -> tr(R.string.memory_unavailable)
                else -> tr(R.string.memory_not_changed)
            }
            local.update { it.copy(message = text) }
        }
    }

    private fun row(m: MemoryItem) = Row(
        id = m.id, kind = m.kind, content = m.content, keywords = m.keywords,
        sourceLine = sourceLine(m.source), pinned = m.pinned,
        pending = m.status == MemoryStatus.pending, replaces = m.replaces,
    )

    private fun skillsUi(): SkillsUi = skills?.let { SkillsUi.of(it, appDrafts) } ?: SkillsUi()

    private fun skillsChanged() = skillsVersion.update { it + 1 }

    /** 草案を承認する。修正された本文は承認前に検品する */
    fun approveSkill(draftId: String, edited: String? = null) {
        // The local `store` shadows the memory store field, and with no skills the call does
        // nothing.
        val store = skills ?: return
        // Only edited text is validated; an unedited draft is approved as stored.
        val problem = edited?.let { SkillDrafter.validate(it, toolNames, scriptTool, runnableScripts) }
        if (problem != null) {
            // 理由を見せる
            local.update { it.copy(message = SKILL_PROBLEMS[problem] ?: tr(R.string.skill_bad_format)) }
            return
        }
        // A null result means the draft could not be approved, but the version is still bumped so
        // the list refreshes.
        if (store.approve(draftId, edited) == null)
            local.update { it.copy(message = tr(R.string.skill_changed)) }
        skillsChanged()
    }

    fun rejectSkill(draftId: String) { skills?.reject(draftId); skillsChanged() }

    /** アプリ知識の草案を承認・却下する */
    fun approveAppDraft(id: String) { appDrafts?.approve(id); skillsChanged() }
    fun rejectAppDraft(id: String) { appDrafts?.reject(id); skillsChanged() }

    fun suspendSkill(name: String) = changeSkill(name) { it.copy(status = SkillStatus.suspended) }

    fun restoreSkill(name: String) {
        // Restoring also clears the recorded problems, so the skill does not come back still
        // flagged.
        changeSkill(name) { it.copy(status = it.restoredStatus(), problems = emptyList()) }
    }

    /** スキルを消す */
    fun deleteSkill(name: String) { skills?.remove(name); skillsChanged() }

    /** 直前の版へ戻す。戻せなければ知らせる */
    fun restorePreviousSkill(name: String) {
        val store = skills ?: return
        // The first revision is taken as the previous one; with none, the call returns without a
        // message or a refresh.
        val previous = store.revisions(name).firstOrNull() ?: return
        if (!store.restore(previous.id))
            local.update { it.copy(message = tr(R.string.skill_restore_failed)) }
        skillsChanged()
    }

    private fun changeSkill(name: String, change: (PersonalSkill) -> PersonalSkill) {
        val store = skills ?: return
        // An unknown name writes nothing, but the version is still bumped.
        store.get(name)?.let { store.put(change(it)) }
        skillsChanged()
    }

    companion object {
        /**
         * A getter rebuilds the map on every access, so texts follow the current UI language.
         */
        private val SKILL_PROBLEMS: Map<String, String>
            get() = buildMap {
                put("sensitive", tr(R.string.memory_sensitive))
                put("invalid_name", tr(R.string.skill_invalid_name))
                put("missing_description", tr(R.string.skill_missing_description))
                put("too_long", tr(R.string.skill_too_long))
                put("unknown_tool", tr(R.string.skill_unknown_tool))
                put("missing_section", tr(R.string.skill_missing_section))
            }

        /** 出どころを人の言葉で表す */
        fun sourceLine(s: MemorySource): String {
            if (s.type == "manual") return tr(R.string.memory_manual)
            // Formats only month and day, using a resource pattern and the UI locale.
            val date = SimpleDateFormat(tr(R.string.date_pattern_md), uiLocale()).format(Date(s.atMs))
            // A null channel or "Ui" uses the plain said text without a channel; a missing quote
            // becomes an empty string.
            return if (s.channel == null || s.channel == "Ui") tr(R.string.memory_said, date, s.quote ?: "")
            else tr(R.string.memory_said_via, date, s.channel, s.quote ?: "")
        }
    }
}
