/*
 * Turns recorded routes or run event logs into one list of trajectory steps, then scans them for
 * three kinds of repeated automation and emits candidate shadow macro definitions. mineFromRoutes
 * and mineFromEvents only normalize their input and hand it to mineFromTrajectories. That method
 * builds candidates from a scroll-then-tap pass, a dismiss-tap pass and a sliding-window sequence
 * pass, then sorts them by support. Private helpers read and rewrite the "text" field of JSON args
 * and derive short ids from SHA-256. No state is kept between calls.
 */
package com.dradedex.agent.core.replay

import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.tool.ToolIndex
import java.security.MessageDigest
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 即席回放挖掘器：从轨迹/路由离线挖掘重复自动化模式并合成候选影子宏 [ShadowMacroDef]。
 *
 * 输入为调用方已取好的工具调用轨迹：
 *   - 结构化路径：[mineFromRoutes] ← [Route] 路由；
 *   - 线性路径：[mineFromEvents] ← 运行事件序列。
 * 两者最终都归一为 [TrajectoryStep]，再走同一套 [mineFromTrajectories]。
 *
 * 挖掘策略：
 *   1. **scroll-to-find**：连续 ≥2 步滚动/swipe 后紧跟 phone_tap → 触底停止滚动宏；
 *   2. **弹窗雨**：轨迹中点关闭/知道了/跳过等文本 → 关闭弹窗叠栈宏；
 *   3. **频繁子序列**：滑窗内（长度 2..5）相同"工具+目标角色"序列出现 ≥ minSupport 次且不全是滚动
 *      → 提取为固定序列宏，把跨出现变化的 text 参数化为 `{argN}` 占位。
 */
internal object ShadowMacroMiner {

    /** 滚动类工具（挖掘序列时跳过全为滚动的窗口）。 */
    private val SCROLL_TOOLS = setOf("phone_swipe", "phone_scroll", "swipe", "scroll")

    /**
     * 从结构化路由 [Route] 挖掘候选宏。
     * @param minSupport 候选必须至少复现的次数。
     */
    fun mineFromRoutes(routes: List<Route>, minSupport: Int = 2): List<ShadowMacroDef> {
        // Each route becomes one trajectory. A step's package falls back to the route's first
        // package when its before-state has none, and blank target names become null so they
        // cannot match dismiss labels.
        val trajs = routes.map { route ->
            route.steps.map { st ->
                TrajectoryStep(
                    tool = st.tool,
                    argsJson = st.argsJson,
                    targetName = st.target?.name?.takeIf { it.isNotBlank() },
                    targetRole = st.target?.role,
                    packageName = st.before.packageName ?: route.packages.firstOrNull(),
                )
            }
        }
        return mineFromTrajectories(trajs, minSupport)
    }

    /**
     * 从线性运行事件挖掘候选宏（仅取成功或未记录结束的 run 中有效且可路由的行动步骤）。
     */
    fun mineFromEvents(
        runs: List<List<RunEvent>>,
        tools: ToolIndex,
        minSupport: Int = 2,
    ): List<ShadowMacroDef> {
        // A run with no TaskEnded event counts as succeeded, and only the last TaskEnded decides.
        // Failed runs, and runs with no qualifying action, are dropped instead of adding empty
        // trajectories.
        val trajs = runs.mapNotNull { events ->
            val succeeded = events.lastOrNull { it is RunEvent.TaskEnded }
                ?.let { (it as RunEvent.TaskEnded).outcome == "succeeded" } ?: true
            if (succeeded) {
                // A step is kept only if it was effective and the tool index knows the tool and
                // marks it routable, so unknown tools are excluded.
                events.filterIsInstance<RunEvent.ActionTarget>()
                    .filter { it.effective && tools.get(it.tool)?.routable == true }
                    .map { act ->
                        TrajectoryStep(
                            tool = act.tool,
                            argsJson = act.argsJson,
                            targetName = act.target?.name?.takeIf { it.isNotBlank() },
                            targetRole = act.target?.role,
                            packageName = act.before.packageName,
                        )
                    }
                    .takeIf { it.isNotEmpty() }
            } else null
        }
        return mineFromTrajectories(trajs, minSupport)
    }

    /**
     * 核心挖掘：对归一后的轨迹集合做三类模式挖掘，产出候选宏（支持度降序）。
     */
    fun mineFromTrajectories(
        trajectories: List<List<TrajectoryStep>>,
        minSupport: Int = 2,
    ): List<ShadowMacroDef> {
        if (trajectories.isEmpty()) return emptyList()
        // A minSupport of zero or below is raised to 1, so a single hit then qualifies.
        val support = max(1, minSupport)
        val candidates = mutableListOf<ShadowMacroDef>()

        // ── 1. scroll-to-find：滚动后紧跟 phone_tap ──────────────────────────────
        var scrollHits = 0
        // Starting at 4 makes 4 the floor for the swipe budget. Each hit can raise it to its
        // scroll run plus 2, later capped at 20: five swipes before a tap give 7.
        var maxScrolls = 4
        for (traj in trajectories) {
            var run = 0
            for (step in traj) {
                // The counter resets on any non-scroll step and restarts per trajectory, so only
                // scrolls directly before a tap count, and a scroll run at the end of a trajectory
                // adds nothing.
                if (step.tool in SCROLL_TOOLS) run++ else {
                    if (run >= 2 && step.tool == "phone_tap") {
                        scrollHits++; maxScrolls = max(maxScrolls, run + 2); run = 0
                    } else run = 0
                }
            }
        }
        if (scrollHits >= support) {
            candidates += ShadowMacroLibrary.scrollUntilText(
                target = "{target}", maxSwipes = maxScrolls.coerceAtMost(20), supportCount = scrollHits,
            )
        }

        // ── 2. 弹窗雨：点"关闭/知道了/跳过" ──────────────────────────────────────
        val dismiss = ShadowMacroLibrary.DEFAULT_DISMISS_LABELS.map { it.lowercase() }
        var dismissHits = 0
        var dismissDepth = 3
        for (traj in trajectories) {
            // This counts every matching tap across the whole trajectory, whether or not the taps
            // are adjacent.
            var consec = 0
            for (step in traj) {
                val name = step.targetName?.trim()?.lowercase()
                // Matching is a case-insensitive substring test: a trimmed, lowercased name
                // containing any lowercased default label counts.
                if (step.tool == "phone_tap" && name != null && dismiss.any { name.contains(it) }) {
                    consec++
                }
            }
            // Each trajectory with at least one dismiss tap adds one hit. Three taps raise the
            // depth to 4, and the depth never falls below 3.
            if (consec >= 2) { dismissHits++; dismissDepth = max(dismissDepth, consec + 1) }
            else if (consec == 1) dismissHits++
        }
        if (dismissHits >= support) {
            candidates += ShadowMacroLibrary.dismissPopupStack(
                maxPopups = dismissDepth.coerceAtMost(20), supportCount = dismissHits,
            )
        }

        // ── 3. 滑窗频繁子序列（参数化 text 参数） ─────────────────────────────────
        data class Occurrence(val trajIndex: Int, val slice: List<TrajectoryStep>)
        val seqMap = LinkedHashMap<String, MutableList<Occurrence>>()
        for ((ti, traj) in trajectories.withIndex()) {
            if (traj.size < 2) continue
            /**
             * The key combines length and signature, so a pattern repeated inside one trajectory
             * is recorded once and support equals the number of trajectories containing it.
             */
            val occupied = HashSet<String>() // 同一轨迹同一窗口签名只计一次
            for (len in 2..minOf(5, traj.size)) {
                for (start in 0..traj.size - len) {
                    val slice = traj.subList(start, start + len)
                    if (slice.none { it.tool !in SCROLL_TOOLS }) continue // 全为滚动的段跳过
                    // The signature uses only tool and target role, with a missing role as an
                    // empty string, so taps with the same role but different text group together.
                    val sig = slice.joinToString("->") { "${it.tool}:${it.targetRole ?: ""}" }
                    if (occupied.add("$len|$sig")) {
                        seqMap.getOrPut(sig) { mutableListOf() }.add(Occurrence(ti, slice))
                    }
                }
            }
        }
        val frequent = seqMap.entries.filter { it.value.size >= support }
        // 优先长而重复的序列
        val ranked = frequent.sortedWith(
            compareByDescending<Map.Entry<String, List<Occurrence>>> { it.value.size * it.value.first().slice.size }
                .thenByDescending { it.value.first().slice.size }
        )
        // Ranking uses support times length, with length breaking ties: 2 occurrences of 4 steps
        // score 8 and outrank 3 occurrences of 2 steps at 6. Only the top five become candidates.
        for ((sig, occ) in ranked.take(5)) { // 最多取 5 条频繁子序列候选
            // The signature encodes the step count, so every occurrence has the same length and
            // index i is valid in each slice.
            val representative = occ.first().slice
            // 找出哪些步的 text 参数跨 occurrence 不同 → 参数化为 {arg1},{arg2}...
            val placeholders = mutableListOf<String>()
            val steps = representative.mapIndexed { i, step ->
                var args = step.argsJson
                // Occurrences with no text arg are skipped. If two or more distinct texts remain,
                // the step's text becomes the next {argN}, numbered in step order, while a text
                // that is the same everywhere stays literal.
                val varyingTexts = occ.mapNotNull { o ->
                    extractTextArg(o.slice[i].argsJson)
                }.distinct()
                if (varyingTexts.size > 1) {
                    val key = "arg${placeholders.size + 1}"
                    placeholders += key
                    args = replaceTextArg(step.argsJson, "{$key}")
                }
                FlowNode.Step(step.tool, args)
            }
            // Id and name share a six-hex-digit suffix from the signature hash, so the same
            // signature gives the same id on every call.
            val id = "macro_seq_${shortHash(sig)}"
            // The step budget is twice the length, clamped to 4..30, so a 2-step sequence gets 4
            // and a 5-step one gets 10.
            candidates += ShadowMacroDef(
                id = id,
                name = "seq_${representative.joinToString("_") { it.tool.removePrefix("phone_") }}_${shortHash(sig)}",
                description = "Mined frequent ${representative.size}-step sequence (${occ.size} occurrences).",
                params = placeholders,
                supportCount = occ.size,
                flow = steps,
                maxTotalSteps = (representative.size * 2).coerceIn(4, 30),
            )
        }

        // The sort is stable, so ties keep their insertion order: scroll, dismiss, then the ranked
        // sequences.
        return candidates.sortedByDescending { it.supportCount }
    }

    // ── 内部辅助 ────────────────────────────────────────────────────────────────

    private fun extractTextArg(argsJson: String): String? = runCatching {
        // Non-object JSON returns null, and malformed JSON throws inside runCatching, which also
        // yields null.
        val obj = Json.parseToJsonElement(argsJson) as? JsonObject ?: return null
        (obj["text"] as? JsonPrimitive)?.contentOrNull
    }.getOrNull()

    /** 把 args 中的 text 字段值替换为占位符，保留其余字段。 */
    private fun replaceTextArg(argsJson: String, placeholder: String): String = runCatching {
        // Args that are unparsable, not an object or without text come back unchanged; otherwise
        // only text is overridden and other keys keep their values.
        val obj = Json.parseToJsonElement(argsJson) as? JsonObject ?: return argsJson
        if (!obj.containsKey("text")) return argsJson
        JsonObject(obj + ("text" to JsonPrimitive(placeholder))).toString()
    }.getOrElse { argsJson }

    /** 短稳定哈希（用于候选 id/jargon，避免长签名）。 */
    private fun shortHash(s: String): String {
        val md = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        // The first three digest bytes are each written as two lowercase hex digits, giving a
        // six-character string.
        return md.take(3).joinToString("") { "%02x".format(it) }
    }
}
