/*
 * Turns the conversation runs into the one view a floating capsule shows, and keeps the context
 * the persistent card needs. update is the entry point: it refreshes the shared state (first-seen
 * times, lingering ended runs, dropped keys, takeover queue order, seen marks, freeze start)
 * before trying the active, ended, kept-page and idle views in that order. throttle stamps a width
 * epoch and holds text changes back. cardRuns reads the runs saved by the last update, so it
 * reflects only what update last saw. nextChangeAt tells the caller when to call update again
 * without new input.
 */
package com.dradedex.agent.capsule

import com.dradedex.agent.R
import com.dradedex.agent.cap.web.KeptPage
import com.dradedex.agent.confirm.ConfirmationCopy
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.takeover.Takeover

/**
 * 把多条会话折成一枚胶囊该显示的一幕：挑焦点、判显隐与药丸、盖章、排序；
 * 并维护常驻卡片用到的上下文（排队位次、逗留中的结束项、看过的提示）。只读 CapsuleInputs，不持久化。
 */
class CapsuleModel(private val reasonLabel: (String) -> String? = { null }) {

    companion object {
        /**
         * These are getters, so tr runs on every read and each value follows the current locale.
         */
        val HANDED_OVER get() = tr(R.string.capsule_you_handle)   // 用户接手中（固定文案，非执行中）
        val THINKING get() = tr(R.string.capsule_thinking)
        val PREPARING get() = tr(R.string.runtime_preparing)
        val CONTINUING get() = tr(R.string.capsule_continuing)
        val KEPT get() = tr(R.string.kept_capsule)

        /** 最小驻留：一句刚亮/改过 ≥1.5s 才允许换；短任务不闪烁。 */
        const val MIN_SENTENCE_MS = 1500L

        /** 单条结束项逗留 10s。 */
        const val LINGER_MS = 10_000L

        /** 药丸期：结束项逗留期的前一段，窗口仍放到底。 */
        const val PILL_MS = LINGER_MS * 2 / 5

        fun runningText(s: TaskState.Running): String {
            // 有结构化进度就用进度文案；否则用旁白或原因，都没有时按步数兜底。
            s.progress?.let { return progressText(it) }
            // Narration is tried before reason, and each is collapsed to one line with blank ones
            // skipped; with neither, step 0 gives PREPARING and any other step gives THINKING.
            return listOfNotNull(s.narration, s.reason).map(::oneLine).firstOrNull { it.isNotEmpty() }
                ?: (if (s.step == 0) PREPARING else THINKING)
        }

        fun progressText(p: com.dradedex.agent.core.agent.RunProgress): String = when (p) {
            is com.dradedex.agent.core.agent.RunProgress.Replay -> tr(R.string.capsule_replay, p.step, p.total)
            is com.dradedex.agent.core.agent.RunProgress.Batch -> trPlural(R.plurals.capsule_batch, p.steps)
            is com.dradedex.agent.core.agent.RunProgress.WaitingForApp -> tr(R.string.progress_waiting_app, p.app)
        }

        /**
         * Collapses every whitespace run, newlines included, to one space and trims, e.g. "a\n  b
         * " becomes "a b".
         */
        private fun oneLine(s: String) = s.replace(Regex("\\s+"), " ").trim()

        /** 终态：成功、失败或已取消。 */
        private fun TaskState.ended(): Boolean =
            this is TaskState.Succeeded || this is TaskState.Failed || this == TaskState.Cancelled
    }

    // at is when the run entered lingering; it is pushed forward by card-open pauses, so it is not
    // the real end time.
    private class Ended(val run: CapsuleRun, val at: Long)

    /** 一条运行的状态行：胶囊句与常驻卡片共用（同样的诚实，不同位置展开）。 */
    private class Line(val kind: CapsuleKind, val text: String, val reason: String? = null)

    /** 清场提示的"用户看过"标记：任一字段一变（如需你→接管中，阶段转人）即视为新提示。 */
    private data class Mark(val key: String, val state: TaskState, val stage: Takeover.Stage)

    // Bumped each time the shown identity changes and passed out as widthEpoch.
    private var epoch = 0
    // Kind, run key and pill; text is left out, so a text change alone goes through the 1.5 s hold
    // instead of a new epoch.
    private var shownIdentity: Triple<CapsuleKind, String?, Boolean>? = null
    private var shownText: String? = null
    private var shownAt = 0L

    /** 卡片展开（逗留倒计时冻结）的起始时刻；未冻结时为 null。 */
    private var frozenSince: Long? = null

    /** 逗留中的结束项：run + 完成时刻。 */
    private val ended = HashMap<String, Ended>()

    /** 已退场的结束项：不再回到逗留，直到它从输入中消失。 */
    private val dropped = HashSet<String>()

    /** 等接手项的首次出现时刻（入队起算，常驻卡片排队位次）。 */
    private val takeoverSince = LinkedHashMap<String, Long>()

    /** 看过的提示标记（卡片展开时盖章）。 */
    private val seen = HashSet<Mark>()

    /** 运行项首次出现时刻（跨重算保留；供卡片计时"执行中 6s"）。 */
    private val firstSeen = HashMap<String, Long>()

    // Kept only so cardRuns can build the roster between updates.
    private var lastRuns: List<CapsuleRun> = emptyList()

    /** 队首次序：先按种类，同级按排队位次，再按首次出现先后。 */
    private val order = compareBy<Pair<CapsuleRun, Line>>(
        { it.second.kind.ordinal },
        { spot(it.first)?.first ?: Int.MAX_VALUE },
        { firstSeen[it.first.key] ?: 0L })

    /**
     * 每次状态/前景变化时重算，返回这一刻该显示什么。
     */
    fun update(inputs: CapsuleInputs, now: Long): CapsuleView {
        // 截止时刻每次重算重置，一律向前收敛。
        nextChangeAt = null
        lastRuns = inputs.runs
        val runKeys = inputs.runs.map { it.key }.toSet()
        // Set once per key and kept until the key leaves both the inputs and lingering, so card
        // timers survive recomputes.
        for (r in inputs.runs) if (firstSeen[r.key] == null) firstSeen[r.key] = now

        // 卡片展开期间冻结逗留倒计时；收起时把冻结时长补到各结束项上。
        if (inputs.cardOpen) {
            // Only the first update with the card open records the start; later open updates keep
            // it.
            if (frozenSince == null) frozenSince = now
        } else {
            frozenSince?.let { since ->
                val pause = now - since
                // Example: card opened at 20000 and closed at 23000; an item lingering since 15000
                // moves to 18000, so its 10 s linger ends at 28000 instead of 25000.
                ended.replaceAll { _, e -> Ended(e.run, e.at + pause) }
                frozenSince = null
            }
        }
        // 退场记录只保留仍在输入里的项。
        dropped.retainAll(runKeys)
        // 新结束入逗留（出现开始算）；已退场的不再徘徊。
        inputs.runs
            .filter { it.state.ended() && it.key !in dropped }
            .forEach { r -> ended.getOrPut(r.key) { Ended(r, frozenSince ?: now) } }
        // 逗留到点的结束项退场（冻结期间不计时）。
        if (frozenSince == null) drop(ended.filterValues { now - it.at >= LINGER_MS }.keys)
        // 清理：已消失且不在逗留中的项的出现时刻。
        firstSeen.keys.retainAll(runKeys + ended.keys)
        // 排队位次：处于接手阶段的 WaitingTakeover 视为入队，按首次出现先后。
        inputs.runs.filter { it.state is TaskState.WaitingTakeover && it.stage != Takeover.Stage.None }
            .map { it.key }.let { tk ->
                takeoverSince.keys.retainAll(tk.toSet())
                // Insertion order of the LinkedHashMap is the queue; removing keys that left lets
                // later ones move up. Example: A seen at 100 and B at 200 gives B the spot (1, 0);
                // once A leaves, B becomes (0, 0).
                tk.forEach { takeoverSince.getOrPut(it) { now } }
            }
        // 看过标记只保留仍需你的项与逗留项。
        val marks = needMarks(inputs.runs)
        // A mark whose key, state or stage changed drops out here, so a changed prompt counts as
        // unseen again.
        val visible = marks + ended.values.map { mark(it.run) }
        seen.retainAll(visible)
        if (inputs.cardOpen) seen += visible   // 卡片展开即视为看过

        // 模式关 / 服务不在 / Hana 在前台 / 屏幕不可交互 → Hidden。
        if (inputs.mode == CapsuleMode.Off || !inputs.serviceAvailable ||
            inputs.hanaInForeground || !inputs.screenInteractive
        ) {
            // Clearing the identity makes the next shown view take a new epoch at once.
            shownIdentity = null; shownText = null   // 重开即露面，不迟滞
            return CapsuleView.Hidden
        }

        // An active run always beats a lingering ended item, which beats a kept page, which beats
        // the idle view.
        val picked = activeView(inputs.runs)
            ?: endedView(now)
            ?: keptView(inputs.kept)
            ?: idleView(inputs.mode)

        if (picked == null) {   // 活动胶囊模式没值得说的
            shownIdentity = null; shownText = null
            return CapsuleView.Hidden
        }
        return throttle(picked, now)
    }

    /** claim/丢弃：会话不再占位——其逗留完成项当场退场（不等 10s）。 */
    fun forget(conversationId: String) {
        // Dropped keys stay out of lingering for as long as they remain in the inputs.
        drop(ended.filterValues { it.run.conversationId == conversationId }.keys)
    }

    /** 结束项退场：移出逗留并记为已退场。 */
    private fun drop(keys: Set<String>) {
        ended.keys.removeAll(keys)
        dropped += keys
    }

    /** 清场提示标记：key+状态+阶段——任一字段一变即视为新提示。 */
    private fun mark(run: CapsuleRun) = Mark(run.key, run.state, run.stage)

    /** 需你处理的活动项的标记。 */
    private fun needMarks(runs: List<CapsuleRun>): Set<Mark> =
        runs.filter {
            // Idle and ended runs never count, even if their kind would need you.
            it.state != TaskState.Idle && !it.state.ended() && describe(it).kind.needsYou
        }.map(::mark).toSet()

    /** 药丸主况选项：队首次序最前者；逗留项不参与（完成是叠加不是抢跑）。 */
    private fun activeView(runs: List<CapsuleRun>): CapsuleView.Shown? {
        val active = runs.filter { it.state != TaskState.Idle && !it.state.ended() }
        if (active.isEmpty()) return null
        val described = active.map { it to describe(it) }
        // The empty check above is required, since minWith throws on an empty list.
        val (focus, line) = described.minWith(order)

        val total = active.size
        val needing = described.count { it.second.kind.needsYou }
        val behind: String?
        val text: String
        if (line.kind == CapsuleKind.HandedOver) {
            // 接手中：后面有人排队就报排队数，否则附原因与"然后点右侧"提示。
            val n = spot(focus)?.second
                ?: described.count { it.first !== focus && it.second.kind == CapsuleKind.NeedTakeover }
            // n is the behind count from spot, or else the number of other runs waiting for
            // takeover. With n = 0 the line is the reason label and the tap hint joined by " · ",
            // or the hint alone.
            behind = when {
                n > 0 -> trPlural(R.plurals.capsule_behind, n)
                else -> listOfNotNull(line.reason, tr(R.string.capsule_then_tap_right)).joinToString(" · ")
            }
            text = line.text
        } else {
            behind = null
            // Example: three active with one needing you gives the need-of-total text (1, 3);
            // three active with none needing you gives the focus text with 3; a single run shows
            // its own text.
            text = when {
                total >= 2 && needing > 0 -> tr(R.string.capsule_need_of_total, needing, total)
                total >= 2 -> tr(R.string.capsule_of_total, line.text, total)
                else -> line.text
            }
        }
        // True only when the focus needs you and at least one needing run, not necessarily the
        // focus, has a mark not yet seen.
        val attention = line.kind.needsYou && described.any { (run, l) ->
            l.kind.needsYou && mark(run) !in seen
        }
        // 焦点项的状态映射到任务阶段（Running 另行推断）。
        val phase = when (val s = focus.state) {
            is TaskState.Running -> inferPhase(s)
            is TaskState.Held -> AgentTaskPhase.Soothing
            is TaskState.Succeeded -> AgentTaskPhase.Done
            is TaskState.Failed -> AgentTaskPhase.Failed
            else -> AgentTaskPhase.Idle
        }
        return CapsuleView.Shown(line.kind, text, behind, total, needing, focus.key,
            focus.conversationId, attention, phase = phase)
    }

    /** 运行中任务的阶段推断：看引擎写的自愈/重试字样、工具名与步数。 */
    private fun inferPhase(s: TaskState.Running): AgentTaskPhase {
        // 原因/旁白含"自愈"或备注含重试 → Soothing。
        if (s.reason?.contains("自愈") == true || s.narration?.contains("自愈") == true ||
            s.note.contains("retry") || s.note.contains("重试")) return AgentTaskPhase.Soothing
        // Step 0 is checked before the tool name, so a first step is Starting whatever tool it
        // uses.
        if (s.step == 0) return AgentTaskPhase.Starting
        // 读/查看 → Exploring；点/写/拖 → Operating。
        when {
            // Substring matches; the read-like list is checked first, so a name matching both
            // lists counts as Exploring.
            s.tool?.let { it.contains("read") || it.contains("find") || it.contains("see") || it.contains("inspect") || it.contains("search") } == true ->
                return AgentTaskPhase.Exploring
            s.tool?.let { it.contains("tap") || it.contains("click") || it.contains("type") || it.contains("drag") || it.contains("press") || it.contains("do_steps") } == true ->
                return AgentTaskPhase.Operating
        }
        // 工具名未命中时：按步数近似。
        when {
            s.step in 1..2 -> return AgentTaskPhase.Exploring
            s.step in 3..5 -> return AgentTaskPhase.Operating
            // Example: step 4 with tool "scroll" matches neither list and gives Operating.
            s.step > 5 -> return AgentTaskPhase.Approaching
        }
        // Reached only for steps below 0.
        return AgentTaskPhase.Starting
    }

    /** 逗留中最近结束的一项；看过或过了药丸期就不再显示药丸。 */
    private fun endedView(now: Long): CapsuleView.Shown? {
        // Picks the largest linger start, which includes any pause shift.
        val r = ended.values.maxByOrNull { it.at } ?: return null
        // 冻结期间按冻结起点计算已过时长。
        val elapsed = (frozenSince ?: now) - r.at
        // Example: linger started at 10000; at 13000 elapsed is 3000, under PILL_MS (4000), so an
        // unseen item shows a pill and a recompute is due at 14000; at 15000 there is no pill and
        // the due time is 20000.
        val pill = elapsed < PILL_MS && mark(r.run) !in seen
        // 未冻结时约下次重算：药丸收起或逗留到点。
        if (frozenSince == null) later(r.at + if (pill) PILL_MS else LINGER_MS)
        val (kind, text) = endedLine(r.run.state)
        // Cancelled items also map to the Failed phase.
        val phase = if (kind == CapsuleKind.Done) AgentTaskPhase.Done else AgentTaskPhase.Failed
        return CapsuleView.Shown(kind, text, runKey = r.run.key,
            conversationId = r.run.conversationId, pill = pill, phase = phase)
    }

    /**
     * 常驻卡片名册：活动项按队首次序，其后接逗留中的结束项（新在前）。
     */
    fun cardRuns(): List<CardRun> {
        val active = lastRuns.filter { it.state != TaskState.Idle && !it.state.ended() }
            .map { it to describe(it) }.sortedWith(order)
        // Keys that are active again are skipped, so a restarted run is not listed twice.
        val withoutN = active.map { it.first.key }.toSet()
        return active.map { (run, line) ->
            val ahead = spot(run) ?: (0 to 0)
            val ticking = line.kind == CapsuleKind.Running || line.kind == CapsuleKind.Held
            // Elapsed-time start is given only to Running and Held rows; the others get null.
            CardRun(run, line.kind, line.text, firstSeen[run.key].takeIf { ticking }, ahead.first, ahead.second)
        } + ended.values
            .filter { it.run.key !in withoutN }
            .sortedByDescending { it.at }
            .map { e -> endedLine(e.run.state).let { CardRun(e.run, it.first, it.second) } }
    }

    /** 单条项的卡片行（卡片动作原地重对齐用）。 */
    fun cardRunOf(r: CapsuleRun): CardRun =
        if (r.state.ended()) {
            val (kind, text) = endedLine(r.state)
            CardRun(r, kind, text)
        } else {
            val line = describe(r)
            // Uses only the run's own queue fields, with ahead clamped to 0, and skips
            // takeoverSince and the first-seen time.
            CardRun(r, line.kind, line.text, null, r.queueAhead.coerceAtLeast(0), r.queueBehind)
        }

    // Any state that is neither Succeeded nor Failed reads as stopped.
    private fun endedLine(s: TaskState) = when {
        s is TaskState.Succeeded -> CapsuleKind.Done to tr(R.string.capsule_done_tap)
        s is TaskState.Failed -> CapsuleKind.Failed to tr(R.string.capsule_failed_tap)
        else -> CapsuleKind.Cancelled to tr(R.string.capsule_stopped)
    }

    /** (前方条数, 后方条数)：有全局排队位次就用它，否则按等接手项首次出现的先后编号。 */
    private fun spot(r: CapsuleRun): Pair<Int, Int>? {
        // A negative queueAhead means there is no global position, so the local takeover order is
        // used. Example: keys [A, B, C] give B (1, 1); a key that is not queued gives null.
        if (r.queueAhead >= 0) return r.queueAhead to r.queueBehind
        val keys = takeoverSince.keys.toList(); val i = keys.indexOf(r.key)
        return if (i < 0) null else i to (keys.size - 1 - i)
    }

    private fun keptView(kept: KeptPage?): CapsuleView.Shown? {
        if (kept == null) return null
        // A kept page always shows as a pill.
        return CapsuleView.Shown(CapsuleKind.KeptPage, KEPT, conversationId = kept.conversationId, pill = true)
    }

    // Only Always mode shows an empty idle capsule; other modes hide.
    private fun idleView(mode: CapsuleMode): CapsuleView.Shown? =
        if (mode == CapsuleMode.Always) CapsuleView.Shown(CapsuleKind.Idle, "") else null

    /** 下次必须重算的时刻（药丸收起、逗留到点或文案驻留期满，由 [update] 置位）；无则 null。 */
    var nextChangeAt: Long? = null
        // Cleared at the start of each update, then lowered by later from endedView and throttle
        // during that update.
        private set

    /** 截止时刻向前收敛。 */
    private fun later(at: Long) { nextChangeAt = nextChangeAt?.coerceAtMost(at) ?: at }

    /** 最小驻留：身份变立即上屏并换新 epoch；同身份文案变则至少停留 1.5s。 */
    private fun throttle(v: CapsuleView.Shown, now: Long): CapsuleView.Shown {
        // Example: the same run going from pill to no pill is a new identity and gets a new epoch.
        val id = Triple(v.kind, v.runKey, v.pill)
        if (id != shownIdentity) {
            shownIdentity = id; shownText = v.text; shownAt = now
            // Pre-increment, so the first shown view carries epoch 1.
            return v.copy(widthEpoch = ++epoch)
        }
        if (v.text != shownText) {
            // Example: "A" shown at 1000 and "B" arriving at 1800 keep "A" and ask for a recompute
            // at 2500; the update at 2500 shows "B".
            if (now - shownAt >= MIN_SENTENCE_MS) { shownText = v.text; shownAt = now }
            else later(shownAt + MIN_SENTENCE_MS)
        }
        return v.copy(text = shownText ?: v.text, widthEpoch = epoch)
    }

    /** 运行项的单一描述（胶囊句与卡片行共用同一份诚实翻译）。 */
    private fun describe(r: CapsuleRun): Line = when {
        r.state is TaskState.WaitingTakeover -> when (r.stage) {
            // The reason label is kept as a side note that activeView shows only when nobody is
            // queued behind.
            Takeover.Stage.HandedOver -> Line(CapsuleKind.HandedOver, HANDED_OVER,
                reasonLabel(r.state.reason))   // 原因标签作附注
            Takeover.Stage.Waiting -> {
                // The label is tried first, then the one-line message, then the generic handle-it
                // text.
                val reason = reasonLabel(r.state.reason)
                    ?: oneLine(r.state.message).ifEmpty { tr(R.string.capsule_handle_it) }
                Line(CapsuleKind.NeedTakeover, tr(R.string.capsule_needs_you, reason))
            }
            // A takeover wait that has not reached a stage still reads as running.
            Takeover.Stage.None -> Line(CapsuleKind.Running, CONTINUING)   // 未进入接手阶段：仍算执行中
        }
        r.state is TaskState.WaitingConfirmation ->
            Line(CapsuleKind.NeedConfirm, tr(R.string.capsule_needs_ok, ConfirmationCopy.actionLabel(r.state.request.action)))
        r.state is TaskState.WaitingInput -> Line(CapsuleKind.NeedAnswer, tr(R.string.capsule_asks, oneLine(r.state.prompt)))
        r.state is TaskState.Held ->
            if (r.state.reason.needsYou) {
                // A hold that needs you becomes a NeedStep and counts as needing you; other holds
                // stay Held.
                val summary = oneLine(r.state.reason.why)
                Line(CapsuleKind.NeedStep, tr(R.string.capsule_needs_you, summary.ifEmpty { tr(R.string.capsule_handle_it) }))
            } else {
                val why = oneLine(r.state.reason.why)
                Line(CapsuleKind.Held, if (why.isEmpty()) tr(R.string.capsule_hold) else tr(R.string.capsule_hold_why, why))
            }
        r.state is TaskState.Running -> Line(CapsuleKind.Running, runningText(r.state))
        else -> Line(CapsuleKind.Running, THINKING)   // 其余状态兜底
    }
}
