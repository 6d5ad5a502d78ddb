/*
 * Turns one run's stored summary and raw event list into a timeline screen model: a header with
 * goal, outcome, verdict, duration and model names, plus one entry per step. load reads the
 * summary and events from the store, prefers summary fields and falls back to the last matching
 * event for each, then hands the events to steps. steps folds events in list order into per-step
 * records keyed by step number, then adds timing and clips text. The helpers that read tool
 * results match JSON text with regexes, or parse it, to build result text and guard tags, and tr
 * supplies every display string.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.core.assembly.knownTools
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunMetrics
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.record.RunStore
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 「这次做了什么」的整理器。把一次任务的原始事件折叠成时间轴：头部概要（[TimelineHeader]）
 * 加上每一步（[TimelineStep]）说了什么、做了什么、结果如何。
 */
class RunTimelineViewModel(
    private val store: RunStore,
    val runId: String,
    /** 工具键 → 显示标题。 */
    private val toolLabels: ToolLabels = ToolLabels(knownTools()),
    /** 记忆引用 id → 显示文本。 */
    private val resolveMemory: (List<String>) -> List<String> = { emptyList() },
    /** 这次运行是不是正在跑。 */
    private val alive: (String) -> Boolean = { false },
) {
    // Looks up the screenshot file for this run through the store; the store's result, including
    // null, is returned unchanged.
    fun screen(screenshotId: Int): File? = store.screen(runId, screenshotId)

    // Any IOException from the store is passed on to the caller, not caught here.
    @Throws(IOException::class)
    fun usageLog(): String = store.usageLog(runId)

    // Returns Expired only when the run is missing from the store list and has no events;
    // otherwise every header field prefers the summary and falls back to events.
    fun load(): TimelineUi {
        val summary = store.list().firstOrNull { it.id == runId }
        val events = store.events(runId)
        if (summary == null && events.isEmpty()) return TimelineUi.Expired

        val started = events.filterIsInstance<RunEvent.TaskStarted>().firstOrNull()
        val ended = events.filterIsInstance<RunEvent.TaskEnded>().lastOrNull()
        // Past the Expired check, events is non-empty whenever summary is null, so first() has an
        // element to read.
        val startedMs = summary?.startedAtMs ?: events.first().atMs
        // Null when neither the summary nor a TaskEnded event gives an end time; durationText then
        // stays null.
        val endedMs = summary?.endedAtMs ?: ended?.atMs

        // 分出轻量模型（端侧）与主模型各自的首条回复，用来写出参与的模型名。
        val replies = events.filterIsInstance<RunEvent.ModelReply>()
        // The light model is found by role "light" or by name markers in the model string; the
        // first matching reply wins.
        val device = replies.firstOrNull { it.role == "light" ||
            it.model?.contains("端侧") == true ||
            it.model?.contains("qwen2.5", ignoreCase = true) == true }
        // A reply with no role counts as the main model, so older events without roles still show
        // a main model name.
        val cloud = replies.firstOrNull { it.role == "main" || it.role == null }
        val hasCloud = cloud != null || started?.model != null
        // With no light-model reply, this falls back to a fixed small-model name; modelNote only
        // shows it when device is non-null.
        val modelLabel = cleanModelName(device?.model ?: "qwen2.5-0.5b")
        val cloudModelLabel = cleanModelName(cloud?.model ?: started?.model)

        val modelNote = when {
            // Both names appear only when a light reply exists and there is also a main reply or a
            // model named in TaskStarted.
            device != null && hasCloud -> "$cloudModelLabel (主模型) + $modelLabel (轻量模型)"
            device != null -> "$modelLabel (轻量模型)"
            else -> "$cloudModelLabel (主模型)"
        }

        val goal = summary?.goal ?: started?.goal.orEmpty()
        // An empty criteria list in the summary counts as missing, so the last Criteria event is
        // used instead.
        val criteria = summary?.criteria?.takeIf { it.isNotEmpty() }
            ?: events.filterIsInstance<RunEvent.Criteria>().lastOrNull()?.criteria.orEmpty()
        val outcome = summary?.outcome ?: ended?.outcome
        // The summary's judged value wins; otherwise the outcome of the last OutcomeJudged event
        // is used to split success into partial or not possible.
        val partialDetail = summary?.judged ?: events.filterIsInstance<RunEvent.OutcomeJudged>().lastOrNull()?.outcome
        val outcomeText = outcomeLabel(outcome, partialDetail)
        // Running requires all three: no TaskEnded event, no end time in the summary, and alive
        // reporting true for this run id.
        val stillRunning = ended == null && summary?.endedAtMs == null && alive(runId)

        val verifierVerdict = summary?.verdict ?: events.filterIsInstance<RunEvent.Verifier>().lastOrNull()?.verdict
        val verdictText = verdictLabel(verifierVerdict)
        // Example: started 10_000 and ended 135_000 gives duration(125_000), written as two
        // minutes five seconds.
        val durationText = endedMs?.let { duration(it - startedMs) }
        // Counts every ModelReply, including replies that neither acted nor had text and so add no
        // step.
        val modelCalls = events.count { it is RunEvent.ModelReply }
        // Only the ids of the last MemoryUsed event are resolved; earlier ones are ignored.
        val memory = resolveMemory(events.filterIsInstance<RunEvent.MemoryUsed>().lastOrNull()?.ids.orEmpty())
        val metrics = RunMetrics.of(events, runId)

        val header = TimelineHeader(
            goal = goal,
            criteria = criteria,
            outcome = outcomeText,
            running = stillRunning,
            verdict = verdictText,
            duration = durationText,
            modelCalls = modelCalls,
            usedMemory = memory,
            metrics = metrics,
            modelName = modelNote,
            device != null,
        )
        // Tool keys in steps and activities are mapped through toolLabels here; the companion's
        // default would leave them as raw keys.
        return TimelineUi.Ready(header, steps(events, toolLabels::label))
    }

    // The helpers are stateless, so steps and timingLabel can be called without a store.
    companion object {
        /** 「说了什么」的截断上限。 */
        const val SAID_MAX = 80

        /**
         * 把原始模型名整理成显示名：空白时给通用名；`LoadBalanced(...)` 取第一个成员；
         * 已知的 Qwen2.5 小模型写成统一的大小写。
         */
        fun cleanModelName(raw: String?): String {
            // Null, empty and whitespace-only names all map to the generic display name.
            if (raw.isNullOrBlank()) return "智能模型"
            // 若是 LoadBalanced(qwen-max, qwen-plus) 这种，只取第一个
            val s = raw.trim()
            // Example: "LoadBalanced(a, b)" gives inner "a, b", first "a", and "a" is cleaned
            // again by the recursive call.
            if (s.startsWith("LoadBalanced(")) {
                val inner = s.removePrefix("LoadBalanced(").removeSuffix(")").trim()
                val first = inner.split(",").firstOrNull()?.trim()
                // The recursion runs only on the first non-blank member; if there is none, the
                // inner text is returned without cleaning.
                return if (!first.isNullOrBlank()) cleanModelName(first) else inner
            }
            // Matching ignores case, so any spelling that contains these size markers maps to one
            // fixed display form.
            return when {
                s.contains("qwen2.5-0.5b", ignoreCase = true) -> "Qwen2.5-0.5B"
                s.contains("qwen2.5-1.5b", ignoreCase = true) -> "Qwen2.5-1.5B"
                else -> s
            }
        }


        /**
         * 按步折叠事件。
         *
         * `said` 拼接动作轮的文字，无动作轮的文字直接覆盖；`tool`/`detail` 取动作轮的调用；
         * `result` 取最后一个结果；截图取第一次拿到的那张；裁决、确认、接管、付款栏位这类
         * 标注挂到最近一次出现的步上。[toolLabel] 把工具键映射成显示标题，默认原样透传。
         */
        internal fun steps(
            events: List<RunEvent>,
            toolLabel: (String) -> String = { it },
        ): List<TimelineStep> {
            // LinkedHashMap keeps steps in the order their numbers first appear, and that order
            // becomes the returned list order.
            val acc = LinkedHashMap<Int, TimelineStep>()
            val latency = LinkedHashMap<Int, Long>()
            val backoff = LinkedHashMap<Int, Long>()
            val results = LinkedHashMap<Int, MutableList<RunEvent.ToolResult>>()
            // 纯标注事件挂到最近一次出现的步上。
            var current = 0
            // Creates an empty step on first use and always updates current, so later tags go to
            // the step an event just touched.
            fun step(n: Int): TimelineStep = acc.getOrPut(n) {
                TimelineStep(
                    step = n,
                    said = "",
                    tool = null,
                    detail = null,
                    result = null,
                    tags = emptyList(),
                    screenshotId = null,
                )
            }.also { current = n }
            // If no step has been created yet, acc[0] is absent and the tag is dropped.
            fun stepTag(tag: Tag) {
                acc[current]?.let { acc[current] = it.copy(tags = it.tags + tag) }
            }
            for (e in events) {
                when (e) {
                    is RunEvent.ModelReply -> {
                        // 模型耗时累计（延迟 + 重试退避等待）。
                        val retryWait = e.retryWaitMs.coerceAtLeast(0)
                        // Negative latency or wait values are clamped to zero. Example: latency
                        // 1200 and retry wait 300 add 1500 to the step's model time and 300 to its
                        // backoff.
                        val modelMs = e.latencyMs.coerceAtLeast(0) + retryWait
                        // Time is recorded even for replies that create no step; it is used only
                        // if that step appears through another event.
                        if (modelMs > 0) latency[e.step] = (latency[e.step] ?: 0) + modelMs
                        if (retryWait > 0) backoff[e.step] = (backoff[e.step] ?: 0) + retryWait

                        // 这一轮是轻量模型还是主模型。
                        val isOnDevice = e.role == "light" || e.model?.let {
                            it.contains("agnes-2.5-flash", ignoreCase = true) ||
                            it.contains("端侧") ||
                            it.contains("0.5b", ignoreCase = true)
                        } == true

                        val cleanedModel = cleanModelName(e.model)
                        val tag = if (isOnDevice) Tag("$cleanedModel (轻量模型)", TagTone.Ok) else Tag("$cleanedModel (主模型)", TagTone.Info)
                        val roleLabel = if (isOnDevice) "light" else "main"

                        // Acting replies add their text to earlier text for the same step, and
                        // they overwrite the tool and detail only when this reply has them.
                        if (e.acted) {
                            val s = step(e.step)
                            // 同一步之前记下的文字与本轮文字拼在一起。
                            val said = listOf(s.said, e.text.trim()).filter { it.isNotEmpty() }.joinToString(" ")
                            // A reply with no tool keeps the tool shown from an earlier acting
                            // reply on the same step.
                            val tool = e.tool?.let(toolLabel) ?: s.tool
                            val detail = e.argsJson?.let { detailOf(it) } ?: s.detail
                            acc[e.step] = s.copy(
                                said = said,
                                tool = tool,
                                detail = detail,
                                modelTag = tag,
                                modelRole = roleLabel
                            )
                        } else if (e.text.isNotBlank()) {
                            // 无动作那轮 = 模型直接说话。
                            val s = step(e.step)
                            // A text-only reply replaces any said text but keeps the tool, detail
                            // and result already on the step.
                            acc[e.step] = s.copy(
                                said = e.text.trim(),
                                modelTag = tag,
                                modelRole = roleLabel
                            )
                        }
                    }
                    is RunEvent.ToolResult -> {
                        // Every result is kept in arrival order for the timing pass at the end,
                        // while the visible result text is overwritten by the latest one.
                        results.getOrPut(e.step) { mutableListOf() }.add(e)
                        val s = step(e.step)
                        val result = resultLabel(e.resultJson, e.changed)
                        // Guard tags add up across all results of the step and are never replaced.
                        val tags = s.tags + guardTags(e.resultJson)
                        acc[e.step] = s.copy(
                            result = result,
                            tags = tags,
                            screenshotId = s.screenshotId ?: e.screenshotId,
                        )
                    }
                    is RunEvent.Media -> {
                        val s = step(e.step)
                        acc[e.step] = s.copy(screenshotId = s.screenshotId ?: e.mediaId)
                    }
                    is RunEvent.Activity -> {
                        val s = step(e.step)
                        val activity = TimelineActivity(
                            kind = e.kind,
                            label = toolLabel(e.label),
                            target = e.target,
                            effect = e.effect,
                            obsIds = e.obsIds,
                        )
                        val last = s.activities.lastOrNull()
                        // 连续观察同一目标的活动合并成一条并计数；其余逐条追加。
                        acc[e.step] = when {
                            // Example: observe X, observe X, observe Y gives two entries, X with
                            // its count raised by one and Y; observation ids are merged without
                            // duplicates.
                            e.kind == "observe" && last?.kind == "observe" && last.target == e.target ->
                                s.copy(
                                    activities = s.activities.dropLast(1) + last.copy(
                                        count = last.count + 1,
                                        obsIds = (last.obsIds + e.obsIds).distinct(),
                                    )
                                )
                            else -> s.copy(activities = s.activities + activity)
                        }
                    }
                    is RunEvent.Verifier -> stepTag(verifierTag(e.verdict))
                    is RunEvent.Confirmation -> stepTag(when (e.decision) {
                        "approved" -> Tag(tr(R.string.tag_approved), TagTone.Ok)
                        "declined", "declined_before" -> Tag(tr(R.string.tag_declined), TagTone.Bad)
                        else -> Tag(tr(R.string.tag_needs_ok), TagTone.Warn)
                    })
                    is RunEvent.Takeover -> stepTag(Tag(tr(R.string.tag_takeover), TagTone.Warn))
                    is RunEvent.Barrier -> stepTag(Tag(tr(R.string.tag_barrier), TagTone.Warn))
                    else -> Unit
                }
            }
            // 执行时长优先只算模型发起且有时长的结果；没有时退回所有有时长的结果。
            return acc.values.map { step ->
                val rs = results[step.step].orEmpty()
                // Example: a model-sourced result of 400 ms and another result of 200 ms give 400;
                // with no timed model result, the sum of all timed results, 200, is used.
                val action = rs.filter { it.source == "model" && it.durationMs > 0 }
                val timed = action.ifEmpty { rs.filter { it.durationMs > 0 } }
                val measured = timed.sumOf { it.durationMs }
                // Text is clipped only here, after folding, so joined text is clipped once as a
                // whole.
                val item = step.copy(
                    said = clipSaid(step.said),
                    timing = StepTiming(
                        modelMs = latency[step.step],
                        toolMs = if (measured > 0) measured else null,
                        retryMs = backoff[step.step] ?: 0L,
                        modelRole = step.modelRole,
                    ),
                )
                item
            }
        }

        /** 把步时长写成一行。 */
        internal fun timingLabel(t: StepTiming): String {
            // Retry time alone does not count as recorded; both model and tool time must be
            // missing to show the unrecorded text.
            if (t.modelMs == null && t.toolMs == null) return tr(R.string.timing_unrecorded)
            // Parts are added in this order: total, model, tool, retry. Missing values are
            // skipped, and retry is skipped when it is zero.
            val parts = buildList {
                t.totalMs?.let { add(tr(R.string.timing_total, shortDuration(it))) }
                t.modelMs?.let { add(tr(R.string.timing_model, shortDuration(it))) }
                t.toolMs?.let { add(tr(R.string.timing_tool, shortDuration(it))) }
                if (t.retryMs > 0) add(tr(R.string.timing_retry, shortDuration(t.retryMs)))
            }
            return parts.joinToString(" · ")
        }

        /** 短时长：< 1s 写毫秒、< 1min 写一位小数秒、其余交给 [duration]。 */
        private fun shortDuration(ms: Long): String = when {
            ms < 1000L -> tr(R.string.duration_ms, ms)
            // Locale.ROOT always gives a dot as the decimal mark. Example: 1530 ms becomes "1.5"
            // seconds.
            ms < 60_000L -> tr(R.string.duration_seconds_decimal, "%.1f".format(Locale.ROOT, ms / 1000.0))
            else -> duration(ms)
        }

        /** 钳到 [SAID_MAX]，超出部分换成省略号。 */
        private fun clipSaid(s: String): String =
            if (s.length > SAID_MAX) s.take(SAID_MAX) + "…" else s

        /** 动作细节：已知参数键里第一个非空的标量值。 */
        private fun detailOf(argsJson: String): String? {
            // Malformed or non-object JSON gives no detail, and the caller then keeps the step's
            // earlier detail.
            val args = parse(argsJson) ?: return null
            return DETAIL_KEYS.firstNotNullOfOrNull { key ->
                (args[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            }?.let(::clipSaid)
        }

        /**
         * Order matters: detailOf returns the value of the first key in this list that holds a
         * non-blank scalar.
         */
        private val DETAIL_KEYS = listOf("text", "package", "query", "key", "direction", "ref", "answer", "reason")
        private val NOT_OK = Regex(""""ok"\s*:\s*false""")
        private val ERROR = Regex(""""error"\s*:\s*"([a-z_]+)"""")
        private val GUARD_START = Regex(""""guard"\s*:\s*\[""")

        /** 结果文字：失败时带上已知的失败原因，否则按 [RunEvent.ToolResult.changed] 写效果。 */
        private fun resultLabel(json: String, changed: Boolean?): String {
            // Failure is found by text search rather than parsing, so truncated JSON that contains
            // "ok":false still counts as failed.
            if (NOT_OK.containsMatchIn(json)) {
                // Only the first error value made of lowercase letters and underscores is used;
                // codes not in errorLabels fall back to the plain error text.
                val code = ERROR.find(json)?.groupValues?.get(1)
                val reason = code?.let(errorLabels::get)
                return if (reason != null) tr(R.string.result_error_detail, reason) else tr(R.string.result_error)
            }
            // changed == null：不知道有没有效果。
            return when (changed) {
                true -> tr(R.string.result_effective)
                false -> tr(R.string.result_unchanged)
                null -> tr(R.string.result_completed)
            }
        }

        /** 把结果里 `guard` 列出的止损/提醒判定变成步上的标签。 */
        private fun guardTags(json: String): List<Tag> = guardObjects(json).mapNotNull { obj ->
            val stop = (obj["severity"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // A code missing from guardLabels still gives a tag, showing only the stop or warn
            // word.
            val what = (obj["code"] as? JsonPrimitive)?.contentOrNull?.let(guardLabels::get)
            // Any severity other than "stop" counts as a warning.
            val tone = if (stop == "stop") tr(R.string.guard_stop) else tr(R.string.guard_warn)
            Tag(if (what != null) tr(R.string.guard_with_what, tone, what) else tone, if (stop == "stop") TagTone.Bad else TagTone.Warn)
        }

        /**
         * 取出 `"guard":[...]` 里的对象。整段 JSON 解析不了时，从最后一个 `"guard":[`
         * 起逐个扒出能单独解析的完整对象，直到数组结束。
         */
        private fun guardObjects(json: String): List<JsonObject> {
            // When the whole result parses, only the guard array is read; there is no fallback
            // scan, even when guard is missing.
            parse(json)?.let { whole ->
                return (whole["guard"] as? JsonArray)
                    ?.filterIsInstance<JsonObject>()
                    ?: emptyList()
            }
            // The scan starts after the last `"guard":[` match, because earlier matches may sit
            // inside nested text.
            val start = GUARD_START.findAll(json).lastOrNull() ?: return emptyList()
            val out = mutableListOf<JsonObject>()
            var depth = 0
            var objectStart = -1
            var inString = false
            var escaped = false
            // The loop tracks string state and brace depth, so braces inside quoted values do not
            // count toward depth.
            for (i in start.range.last + 1 until json.length) {
                val ch = json[i]
                when {
                    // The character after a backslash inside a string is skipped, so an escaped
                    // quote does not end the string.
                    escaped -> escaped = false
                    inString -> when (ch) {
                        '\\' -> escaped = true
                        '"' -> inString = false
                    }
                    ch == '"' -> inString = true
                    ch == '{' -> {
                        if (depth == 0) objectStart = i
                        depth++
                    }
                    ch == '}' -> {
                        depth--
                        if (depth == 0) parse(json.substring(objectStart, i + 1))?.let(out::add)
                    }
                    // A closing bracket at depth zero ends the guard array, and the objects found
                    // so far are returned.
                    ch == ']' && depth == 0 -> return out
                }
            }
            // Reached when the text ends before the array closes; only objects that were complete
            // and parsed are returned.
            return out
        }

        /**
         * Valid JSON that is not an object, such as an array, also gives null.
         */
        private fun parse(json: String): JsonObject? =
            try { Json.parseToJsonElement(json) as? JsonObject } catch (e: SerializationException) { null }

        /**
         * A getter rather than a stored map, so tr runs at each lookup and labels follow the
         * current strings.
         */
        private val guardLabels: Map<String, String>
            get() = mapOf(
                "repeating_action" to tr(R.string.guard_repeating),
                "no_progress" to tr(R.string.guard_no_progress),
                "too_many_failures" to tr(R.string.guard_failures),
            )

        /** 失败词汇 → 显示文本。 */
        private val errorLabels: Map<String, String>
            get() = mapOf(
                "ref_expired" to tr(R.string.err_ref_expired),
                "no_app_open" to tr(R.string.err_no_app),
                "invalid_arguments" to tr(R.string.err_invalid_args),
                "operation_failed" to tr(R.string.err_op_failed),
                "unknown_tool" to tr(R.string.err_unknown_tool),
                "protected_content" to tr(R.string.err_protected),
                "confirmation_required" to tr(R.string.err_confirm_required),
                "confirmation_mismatch" to tr(R.string.err_confirm_mismatch),
                "confirmation_declined" to tr(R.string.err_confirm_declined),
                "action_not_applied" to tr(R.string.err_not_applied),
                "verification_failed" to tr(R.string.verify_failed),
                "parallel_tool_call_skipped" to tr(R.string.err_parallel_skipped),
                "screenshot_unavailable" to tr(R.string.err_no_screenshot),
                "vision_unavailable" to tr(R.string.err_vision),
                "payment_requires_takeover" to tr(R.string.err_payment),
                "finish_missing_evidence" to tr(R.string.err_no_evidence),
                "double_click_unsupported" to tr(R.string.err_double_click),
                "app_blocked" to tr(R.string.err_app_blocked),
                "app_access_unverified" to tr(R.string.err_app_unverified),
                "app_access_unavailable" to tr(R.string.err_app_unavailable),
                "app_access_protected" to tr(R.string.err_app_protected),
            )

        /** 验证结果标签：pass / fail，其余都算未能验证。 */
        private fun verifierTag(verdict: String?): Tag = when (verdict) {
            "pass" -> Tag(tr(R.string.verify_passed), TagTone.Ok)
            "fail" -> Tag(tr(R.string.verify_failed), TagTone.Bad)
            else -> Tag(tr(R.string.verify_unverified), TagTone.Warn)
        }

        /** 头部的验证文字；没有验证结果时单独说明，其余与步上的标签同词。 */
        private fun verdictLabel(verdict: String?): String =
            verdict?.let(::verifierTag)?.text ?: tr(R.string.verify_none)

        /** 结果文字：succeeded / unverified 时再按判定拆出部分完成与无法完成。 */
        private fun outcomeLabel(outcome: String?, partial: String?): String {
            // Partial and not-possible judgments override only succeeded and unverified; failed or
            // cancelled outcomes ignore the judgment.
            if (outcome == "succeeded" || outcome == "unverified") {
                return when (partial) {
                    "partial" -> tr(R.string.outcome_partial)
                    "not_possible" -> tr(R.string.outcome_not_possible)
                    else -> outcomeLabel(outcome)
                }
            }
            return outcomeLabel(outcome)
        }

        /**
         * Null means no end outcome was recorded, and it is shown as unfinished.
         */
        private fun outcomeLabel(outcome: String?): String = when (outcome) {
            null -> tr(R.string.outcome_unfinished)
            "succeeded" -> tr(R.string.outcome_succeeded)
            "failed" -> tr(R.string.outcome_failed)
            "unverified" -> tr(R.string.outcome_unverified)
            "error" -> tr(R.string.result_error)
            "cancelled" -> tr(R.string.steer_cancelled)
            // 未知词原样露出。
            else -> outcome
        }

        /** 按整秒计；满 60 秒写成分加秒。 */
        internal fun duration(ms: Long): String {
            // Integer division drops sub-second parts and negative spans are clamped to zero.
            // Example: 59_999 ms gives 59 s.
            val s = (ms / 1000).coerceAtLeast(0)
            return if (s < 60) tr(R.string.duration_s, s) else tr(R.string.duration_m_s, s / 60, s % 60)
        }
    }
}
