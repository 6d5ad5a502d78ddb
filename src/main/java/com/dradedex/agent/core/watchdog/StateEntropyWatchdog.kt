/*
 * Classifies the agent's recent progress as healthy, stagnant, oscillating, drifting through
 * navigation, or blocked by a form validation error. Callers feed it screen fingerprints through
 * recordFrame, tool calls through recordAction, and visible texts through recordScreenTexts.
 * evaluate and evaluateTripleLoop then read that state. All state is mutable instance fields that
 * the record methods update in place, and reset clears all of it.
 */
package com.dradedex.agent.core.watchdog

import com.dradedex.agent.core.tool.Verb

/**
 * 状态熵监控与自我自愈：三重循环增强版
 * ————————————————————————————————————————————————————————————
 * 基于帧指纹序列计算相邻帧差异度（短串为归一化编辑距离，长串为分块 Jaccard 距离），
 * 用于拦截界面不变（停滞）、A-B-A 震荡，以及连续导航的废操作（无效滑动/返回/等待）与表单校验报错。
 */
class StateEntropyWatchdog(
    private val stagnationWindow: Int = 4,
    private val oscillationWindow: Int = 8,
    private val navigationDriftWindow: Int = 4
) {

    /**
     * Bounded history of fingerprints, oldest first; evaluate only ever reads its tail.
     */
    private val frameHistory = mutableListOf<String>()

    // 导航动作无效滑动记录
    private val recentNavActions = mutableListOf<String>()

    // 连续导航计数与表单校验告警状态
    private var consecutiveNavActions = 0
    private var lastFormValidationAlert: FormValidationAlert? = null
    private var lastScreenTexts = setOf<String>()

    fun recordFrame(visualFingerprint: String) {
        frameHistory += visualFingerprint
        // With the defaults (4 and 8) this keeps 12 frames. Only one frame is dropped per call,
        // which is enough because each call adds exactly one.
        val keep = maxOf(stagnationWindow, oscillationWindow) + 4
        if (frameHistory.size > keep) {
            frameHistory.removeAt(0)
        }
    }

    /**
     * 记录动作：纯导航动作累计漂移计数，业务交互则清空导航记录与表单告警。
     */
    fun recordAction(
        toolName: String,
        verb: Verb? = null,
        isBusinessInteraction: Boolean? = null
    ) {
        // An explicit isBusinessInteraction wins. When it is null, the call counts as business
        // unless its verb or tool name is classified as pure navigation.
        val classifiedAsBusiness = isBusinessInteraction ?: !isNavigationOnlyAction(toolName, verb)
        if (!classifiedAsBusiness) { // 也就是 isNavigationOnly
            consecutiveNavActions++
            recentNavActions += toolName
            // Capped at navigationDriftWindow + 4 (8 by default). Unlike this list,
            // consecutiveNavActions keeps growing, so the count in the prompt can exceed the
            // number of names shown.
            if (recentNavActions.size > navigationDriftWindow + 4) {
                recentNavActions.removeAt(0)
            }
        } else {
            // Any business interaction ends the drift streak. Clearing the stored alert here is
            // what stops evaluate from reporting FORM_VALIDATION_ERROR.
            consecutiveNavActions = 0
            recentNavActions.clear()
            lastFormValidationAlert = null
        }
    }

    /**
     * 检测是否进入无效导航漂移状态（指连续多次执行无意义的滑动、返回、等待等导航动作）。
     */
    fun detectNavigationDrift(): Boolean =
        consecutiveNavActions >= navigationDriftWindow

    fun navigationDriftPrompt(): String? {
        if (!detectNavigationDrift()) return null
        // Lists at most navigationDriftWindow of the most recent tool names, in call order, for
        // example "swipe -> back -> wait -> swipe".
        val tail = recentNavActions.takeLast(navigationDriftWindow).joinToString(" -> ")
        return buildString {
            append("【连续导航漂移纠偏】已连续 ")
            append(consecutiveNavActions)
            append(" 步执行纯导航/等待动作（")
            append(tail)
            append("），期间无任何实质业务交互。请立即停止盲目滑动、返回或空等，重新核对当前界面控件树与目标路径，")
            append("改用搜索直达、精准点击或说明受阻原因。")
        }
    }

    /**
     * 检测表单提交后的报错校验提示（包括颜色检测与文本检测）。
     */
    fun detectFormValidationError(
        beforeTexts: Collection<String>,
        afterTexts: Collection<String>,
        observations: List<FormTextObservation> = emptyList(),
        stagnated: Boolean = true
    ): FormValidationAlert? {
        // 必须伴随停滞表征，防误判
        if (!stagnated) {
            // A screen that moved on is taken as a passed submission, so any earlier alert is
            // dropped as well.
            lastFormValidationAlert = null
            return null
        }

        // Both sides are trimmed and blank entries removed, so whitespace-only differences never
        // count as new text.
        val beforeSet = beforeTexts.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val afterList = afterTexts.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

        // 1) 检测是否有红字异常颜色控件及其文本
        val errorObsTexts = observations.filter {
            // A text counts as error-colored if the observation flags it or its hex colour passes
            // isRedColorHex.
            it.text.isNotBlank() && (it.isRedOrErrorColor || isRedColorHex(it.colorHex))
        }.map { it.text.trim() }.distinct()
        // Only red texts that were not on the screen before the submit count as newly appeared.
        val colorAppeared = errorObsTexts.filter { !beforeSet.contains(it) }

        // 2) 检测前后变化中出现的异常校验提示文案
        val newErrors = afterList.filter { !beforeSet.contains(it) }.filter { looksLikeErrorCopy(it) }
        // LinkedHashSet keeps red texts first, then new keyword matches, and merges a text that
        // qualifies both ways.
        val matchedSet = LinkedHashSet<String>().apply {
            addAll(colorAppeared)
            addAll(newErrors)
        }

        // Fallback when nothing is new: red texts that were already present still count, but only
        // if their wording also matches an error keyword.
        if (matchedSet.isEmpty()) {
            val statical = errorObsTexts.filter { looksLikeErrorCopy(it) }
            matchedSet.addAll(statical)
        }

        if (matchedSet.isEmpty()) return null

        // At most five texts go into the prompt. For example, seven matches keep the first five in
        // insertion order.
        val texts = matchedSet.take(5)
        // In the fallback path every kept text comes from errorObsTexts, so this is true whenever
        // the fallback produced the alert.
        val isRedColor = colorAppeared.isNotEmpty() || errorObsTexts.any { texts.contains(it) }

        val prompt = buildString {
            append("【视觉表单报错自纠】表单操作后页面停滞未跳转，检测到")
            if (isRedColor) append("红字/")
            append("异常校验提示：")
            append(texts.joinToString("；"))
            append("。请根据上述具体报错信息修正对应输入框参数或补全必填项后再重新提交。")
        }

        val alert = FormValidationAlert(
            texts = texts,
            prompt = prompt,
            isRedColor = isRedColor
        )
        // Stored so that evaluate keeps returning FORM_VALIDATION_ERROR until a business action, a
        // non-stagnated check or reset clears it.
        lastFormValidationAlert = alert
        return alert
    }

    /**
     * 依据界面采集文本，自动持久保存表单基线，并检测是否刚刚产生了表单报错自纠警告。
     */
    fun recordScreenTexts(
        currentTexts: Collection<String>,
        isPostSubmit: Boolean = false,
        stagnated: Boolean = true,
        observations: List<FormTextObservation> = emptyList()
    ): FormValidationAlert? {
        val currentSet = currentTexts.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        // Texts are only compared after a submit. The baseline is replaced on every call anyway,
        // so the next comparison is against this screen.
        val alert = if (isPostSubmit) {
            detectFormValidationError(lastScreenTexts, currentSet, observations, stagnated)
        } else null
        lastScreenTexts = currentSet
        return alert
    }

    /**
     * 执行原生自愈三重循环联合自检。
     */
    fun evaluateTripleLoop(consecutiveFailures: Int = 0): TripleWatchdogReport {
        // evaluate already decides the priority; each branch only attaches prompt text and, for
        // the three loop verdicts, a healing tier.
        val baseVerdict = evaluate()
        return when (baseVerdict) {
            WatchdogVerdict.FORM_VALIDATION_ERROR -> {
                val pendingAlert = lastFormValidationAlert
                TripleWatchdogReport(
                    verdict = baseVerdict,
                    formValidationAlert = pendingAlert,
                    prompt = pendingAlert?.prompt ?: "【视觉表单报错自纠】检测到表单校验报错，请修正输入后重试。"
                )
            }
            WatchdogVerdict.NAVIGATION_DRIFT -> {
                // Never null here, because the NAVIGATION_DRIFT verdict means
                // detectNavigationDrift was true.
                val navPrompt = navigationDriftPrompt()
                TripleWatchdogReport(
                    verdict = baseVerdict,
                    recommendedTier = recommendHealing(consecutiveFailures),
                    navigationDriftPrompt = navPrompt,
                    prompt = navPrompt
                )
            }
            WatchdogVerdict.STAGNATION -> {
                TripleWatchdogReport(
                    verdict = baseVerdict,
                    recommendedTier = recommendHealing(consecutiveFailures),
                    prompt = "【自愈认知反思】连续操作未能产生界面有效状态改变（停滞死锁），请更换路径或重新观察界面。"
                )
            }
            WatchdogVerdict.OSCILLATION -> {
                TripleWatchdogReport(
                    verdict = baseVerdict,
                    recommendedTier = recommendHealing(consecutiveFailures),
                    prompt = "【自愈认知反思】检测到界面在多状态间往复循环震荡，请放弃当前循环路径并采用替代方案。"
                )
            }
            WatchdogVerdict.HEALTHY -> {
                TripleWatchdogReport(verdict = WatchdogVerdict.HEALTHY)
            }
        }
    }

    /**
     * 计算两帧字符串内容之间的差异度：短串为归一化编辑距离，长串（>256）为分块 Jaccard 距离。
     */
    fun diff(f1: String, f2: String): Double {
        // Identical strings give 0, and exactly one empty string gives the maximum difference of
        // 1.
        if (f1 == f2) return 0.0
        if (f1.isEmpty() || f2.isEmpty()) return 1.0

        val maxLen = maxOf(f1.length, f2.length)
        if (maxLen > 256) {
            // Chunks are tagged with their index, so a match must be the same 4 characters at the
            // same position. An insertion near the start shifts every later chunk and drives the
            // distance toward 1.
            val s1 = f1.chunked(4).mapIndexed { index, s -> "$index:$s" }.toSet()
            val s2 = f2.chunked(4).mapIndexed { index, s -> "$index:$s" }.toSet()
            val intersect = s1.intersect(s2).size
            val union = s1.union(s2).size
            // Worked example of the formula: chunks {0:abcd, 1:efgh} vs {0:abcd, 1:Xfgh} share 1
            // of 3 distinct entries, giving a distance of about 0.667.
            return if (union == 0) 0.0 else 1.0 - (intersect.toDouble() / union.toDouble())
        }

        // Compute Levenshtein distance
        val dist = Array(f1.length + 1) { IntArray(f2.length + 1) }
        for (i in 0..f1.length) dist[i][0] = i
        for (j in 0..f2.length) dist[0][j] = j

        for (i in 1..f1.length) {
            for (j in 1..f2.length) {
                val cost = if (f1[i - 1] == f2[j - 1]) 0 else 1
                dist[i][j] = minOf(
                    dist[i - 1][j] + 1,
                    dist[i][j - 1] + 1,
                    dist[i - 1][j - 1] + cost
                )
            }
        }
        // Example: "login" vs "logon" has distance 1 over maxLen 5, so raw is 0.2, scaled to about
        // 0.066 by the next line.
        val raw = dist[f1.length][f2.length].toDouble() / maxLen.toDouble()
        // A single-character change on short strings -> tiny diff (counts as low entropy / stagnation)
        val adj = if (dist[f1.length][f2.length] <= 1 && maxLen < 60) raw * 0.33 else raw
        return adj.coerceIn(0.0, 1.0)
    }

    fun evaluate(): WatchdogVerdict {
        // Fixed priority order: pending form alert, then navigation drift, then the frame-based
        // checks.
        if (lastFormValidationAlert != null) return WatchdogVerdict.FORM_VALIDATION_ERROR
        if (detectNavigationDrift()) return WatchdogVerdict.NAVIGATION_DRIFT
        if (frameHistory.size < 2) return WatchdogVerdict.HEALTHY

        // 1. Stagnation check (连续停滞帧)
        if (frameHistory.size >= stagnationWindow) {
            val window = frameHistory.takeLast(stagnationWindow)
            var sumD = 0.0
            val pairs = window.size - 1
            for (i in 0 until pairs) {
                val d = diff(window[i], window[i + 1])
                sumD += d
            }
            // With the default window of 4 there are 3 pairs. Diffs of 0.01 each give a sum of
            // 0.03, which is at most 0.05, so the result is STAGNATION.
            val avgD = sumD / pairs

            // 任一条件即判停滞：总和微小，或单步平均变化极小
            if (sumD <= 0.05 || avgD <= 0.018) {
                return WatchdogVerdict.STAGNATION
            }
        }

        // 2. Oscillation check (往复循环震荡，周期 2..4)
        for (w in 2..4) {
            // For period w, the last 2w frames are split into halves that must match pairwise
            // within 0.05. For example, A,B,A,B matches at w=2.
            if (frameHistory.size >= 2 * w) {
                val recent = frameHistory.takeLast(2 * w)
                val first = recent.take(w)
                val second = recent.drop(w)

                var equalMatch = true
                for (i in 0 until w) {
                    if (diff(first[i], second[i]) > 0.05) {
                        equalMatch = false
                        break
                    }
                }

                if (equalMatch) {
                    // Check internal uniformity. If all frames are uniform (e.g. identical), it is not an oscillation.
                    var uniform = true
                    // Guards against a frozen screen: if the frames inside the first half all
                    // differ by at most 0.03 (each neighbour and last vs first), equal halves mean
                    // no change rather than a back-and-forth.
                    for (i in 0 until w - 1) {
                        if (diff(recent[i], recent[i + 1]) > 0.03) {
                            uniform = false
                            break
                        }
                    }
                    // Also check last frame of block vs first frame of block
                    if (diff(recent[w - 1], recent[0]) > 0.03) {
                        uniform = false
                    }

                    if (!uniform) {
                        return WatchdogVerdict.OSCILLATION
                    }
                }
            }
        }

        return WatchdogVerdict.HEALTHY
    }

    /**
     * 通过自愈梯度递增规则匹配恢复级别
     */
    fun recommendHealing(consecutiveFailures: Int): SelfHealingTier {
        val escalationLevel = consecutiveFailures
        return when {
            // 0 or 1 failures, and any negative count, give tier 1. Exactly 2 gives tier 2, and 3
            // or more gives tier 3.
            escalationLevel <= 1 -> SelfHealingTier.TIER_1_DISMISS_OBSTACLE
            escalationLevel == 2 -> SelfHealingTier.TIER_2_SAFETY_BACK
            else -> SelfHealingTier.TIER_3_RESTART_APP
        }
    }

    fun reset() {
        // Clears every field, so the next evaluate reports HEALTHY until new frames or actions
        // arrive.
        frameHistory.clear()
        recentNavActions.clear()
        consecutiveNavActions = 0
        lastFormValidationAlert = null
        lastScreenTexts = emptySet()
    }

    companion object {
        private val PURE_NAV_VERBS = setOf(Verb.Swipe, Verb.Back, Verb.Wait)
        private val PURE_NAV_TOOLS = setOf(
            "swipe", "phone_swipe", "back", "phone_back",
            "wait", "phone_wait", "phone_sleep", "sleep"
        )
        private val ERROR_KEYWORDS = listOf(
            "错误", "失败", "无效", "不正确", "格式", "必填", "不能为空", "请输入",
            "请选择", "超限", "不足", "已过期", "验证码", "太短", "太长", "不一致",
            "不支持", "异常", "警告", "请检查", "不合法", "未通过", "不能超过",
            "至少", "最多", "有误", "被占用", "error", "invalid", "required",
            "failed", "incorrect", "mismatch", "too short", "too long",
            "must be", "cannot be empty", "please enter", "wrong"
        )

        /**
         * 判定是否纯导航/等待类工具调用。
         */
        internal fun isNavigationOnlyAction(toolName: String, verb: Verb? = null): Boolean {
            if (verb != null && verb in PURE_NAV_VERBS) return true
            // The tool name is matched case-insensitively against the lowercase set, so
            // "Phone_Back" also counts.
            return toolName.lowercase() in PURE_NAV_TOOLS
        }

        /** 启发式判定文本是否像表单校验错误。 */
        internal fun looksLikeErrorCopy(text: String): Boolean {
            val t = text.trim().lowercase()
            if (t.isEmpty()) return false
            // A plain substring match on the lowercased text. The keywords are lowercase, so
            // English matching is case-insensitive.
            return ERROR_KEYWORDS.any { t.contains(it) }
        }

        /** 判定颜色是否偏向错误红色（容错深重/鲜红）。 */
        internal fun isRedColorHex(hex: String?): Boolean {
            if (hex == null || hex.isBlank()) return false
            val raw = hex.trim().removePrefix("#")
            // Eight digits are read as alpha followed by RGB, and the alpha pair is discarded.
            val normalized = when (raw.length) {
                6 -> raw
                8 -> raw.substring(2)
                else -> return false
            }
            val r = normalized.substring(0, 2).toIntOrNull(16) ?: return false
            val g = normalized.substring(2, 4).toIntOrNull(16) ?: return false
            val b = normalized.substring(4, 6).toIntOrNull(16) ?: return false
            // Example: #D32F2F gives r=211, g=47, b=47. Both gaps are 164, so the colour counts as
            // red.
            return r >= 160 && (r - g) >= 60 && (r - b) >= 60
        }
    }
}
