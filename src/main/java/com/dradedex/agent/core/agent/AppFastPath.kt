/*
 * Decides whether a task is a simple request to open one installed app, where installed apps are
 * (package name, label) pairs. The rule-only match strips the first prefix the trimmed task starts
 * with and then picks the longest label that the remainder begins with. The suspend overload runs
 * that rule first and asks the edge port only when the rule misses, or when it finds something
 * other than a pure open and the port reports ready.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.edge.EdgeDecisionPort

/**
 * 简单"打开某个已装 App"类指令的规则快路：任务文本以某个前缀开头、其后紧跟已装 App 名即命中；
 * 可选再由端侧门卫复核。
 */
internal object AppFastPath {
    private val PREFIXES = listOf("",
        "", "", "",
        "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "")

    data class FastMatch(
        val packageName: String,
        val appLabel: String,
        val isPureOpen: Boolean,
        /** 打开后的搜索词；规则命中时为 null。 */
        val searchQuery: String? = null,
    )

    fun match(task: String, installed: List<Pair<String, String>>): FastMatch? {
        val t = task.trim()
        if (t.isEmpty() || installed.isEmpty()) return null
        // List order decides which prefix wins when several match, and case is ignored; if no
        // prefix matches, there is no fast path at all.
        val prefix = PREFIXES.firstOrNull { t.startsWith(it, ignoreCase = true) } ?: return null
        val rest = t.substring(prefix.length).trim()
        if (rest.isEmpty()) return null
        // 最长标识符优先（"快手极速版"先于"快手"），避免短名抢匹配
        val hit = installed
            .sortedByDescending { it.second.length }
            .firstOrNull { (_, label) ->
                label.length >= 2 && rest.lowercase().startsWith(label.lowercase())
            } ?: return null
        // 名字之后只剩空串或后缀词 = 纯打开
        val tail = rest.lowercase().substring(hit.second.lowercase().length)
            .trimStart(*charArrayOf()).trimStart(*charArrayOf())
        // The match is pure only when nothing, or one of the listed suffix words such as "app",
        // follows the label; any other tail makes it non-pure, and the rule never fills
        // searchQuery.
        val pure = tail.isEmpty() || tail == "app" || tail == "" || tail == ""
        return FastMatch(hit.first, hit.second, pure)
    }

    /**
     * 带端侧门卫：规则命中纯打开或门卫未就绪 → 直接用规则结果；规则命中非纯打开时，
     * 门卫判出同一 App 则采用门卫结果（含搜索词），否则保留规则结果；规则未命中 → 由门卫兜底。
     */
    suspend fun match(
        task: String,
        installed: List<Pair<String, String>>,
        edgePort: EdgeDecisionPort = EdgeDecisionPort.NONE,
    ): FastMatch? {
        val fromRule = match(task, installed)
        if (fromRule == null) {
            // Without a rule hit, a port that is not ready means no match rather than a fallback.
            if (!edgePort.isReady) return null
            val gated = edgePort.resolveAppFastAction(task, installed) ?: return null
            return FastMatch(gated.packageName, gated.appLabel, gated.isPureOpen, gated.searchQuery)
        }
        if (fromRule.isPureOpen || !edgePort.isReady) return fromRule
        val gated = edgePort.resolveAppFastAction(task, installed)
        // The port's answer replaces the rule's only when it names the same package, so the port
        // can add a search query but cannot switch to a different app.
        return if (gated != null && gated.packageName == fromRule.packageName)
            FastMatch(gated.packageName, gated.appLabel, gated.isPureOpen, gated.searchQuery)
        else fromRule
    }
}
