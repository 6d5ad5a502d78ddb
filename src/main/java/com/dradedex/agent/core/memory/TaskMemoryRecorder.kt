/*
 * Builds a TaskMemory record from a finished session's RunEvent list using fixed rules, with no
 * model call, and saves it through TaskMemoryStore. recordTaskDone is the entry point. It runs
 * extractApps, extractDomains and extractKeySteps over the same event list, and each of them makes
 * its own pass. Apps and domains are deduplicated through sets. Steps are numbered from 1 and
 * capped at MAX_STEPS. Embedded argument and result JSON is read with one shared Json instance,
 * and the parse helpers return null instead of throwing, so malformed events are skipped rather
 * than failing the record.
 */
package com.dradedex.agent.core.memory

import com.dradedex.agent.core.observation.PlaceKind
import com.dradedex.agent.core.record.RunEvent
import java.net.URI
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * TaskMemory 记录器：从 RunEvent 中使用规则抽取结构化信息，自动写入 TaskMemoryStore。
 *
 * 从 RunEvent 中提取应用、域名和关键步骤，以 conclusion 作为摘要，不调用 LLM。
 *
 * 每条记录 ≤30 步。
 */
class TaskMemoryRecorder(
    private val store: TaskMemoryStore,
) {
    /**
     * MAX_STEPS caps both the fallback loop and the final list in extractKeySteps.
     */
    companion object {
        /** 每条记录最大步骤数 */
        private const val MAX_STEPS = 30
    }

    /**
     * Shared by every parsing helper. Only parseToJsonElement is called, which builds generic
     * JsonElement trees rather than decoding into classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ------------------------------------------------------------------
    // 公共入口
    // ------------------------------------------------------------------

    /**
     * 从一次会话的 RunEvent 列表中提取 TaskMemory 并保存。
     *
     * @param goal 用户原始目标
     * @param conclusion 会话最终总结
     * @param events 完整的 RunEvent 列表
     * @param conversationId 可选的会话 ID
     * @param timestamp 完成时间戳
     * @param success 任务是否成功
     * @return 保存成功的 TaskMemory，或 null（数据不足或出错时跳过）
     */
    fun recordTaskDone(
        goal: String,
        conclusion: String,
        events: List<RunEvent>,
        conversationId: String? = null,
        timestamp: Long = System.currentTimeMillis(),
        success: Boolean = true,
    ): TaskMemory? {
        // goal 与 conclusion 都为空时跳过
        if (goal.isBlank() && conclusion.isBlank()) return null

        // Extraction, record construction and store.add all sit inside this try. An exception from
        // any of them makes the call return null, so a failed save is never reported as a returned
        // record.
        return try {
            val apps = extractApps(events)
            val domains = extractDomains(events)
            val keySteps = extractKeySteps(events)
            // The id is "tm_" followed by the first 16 hex characters of a dash-free random UUID,
            // 19 characters in all. Goal and conclusion are trimmed, and one of them may still be
            // blank because the guard above only rejects both being blank.
            val record = TaskMemory(
                id = "tm_${UUID.randomUUID().toString().replace("-", "").take(16)}",
                goal = goal.trim(),
                conclusion = conclusion.trim(),
                keySteps = keySteps,
                apps = apps,
                domains = domains,
                timestamp = timestamp,
                conversationId = conversationId,
                success = success,
            )
            store.add(record)
            record
        } catch (_: Exception) {
            // 异常不影响主流程
            null
        }
    }

    // ------------------------------------------------------------------
    // 规则抽取：应用（ActionTarget / Media / Observed.place / ToolResult）
    // ------------------------------------------------------------------

    /**
     * 从 RunEvent 列表中提取涉及的应用名/包名。
     *
     * 来源（去重）：
     * 1. ActionTarget → before.packageName、after.packageName 及参数中的包名
     * 2. Media 事件的 place
     * 3. Observed 事件的 place（App 类型）
     * 4. launch_app / app 类 ToolResult 的结果
     */
    internal fun extractApps(events: List<RunEvent>): List<String> {
        // mutableSetOf keeps insertion order, so the returned list holds each app once, in
        // first-seen order across all events.
        val apps = mutableSetOf<String>()

        for (event in events) {
            when (event) {
                is RunEvent.ActionTarget -> {
                    // 从操作前后的界面中提取
                    val beforePkg = event.before.packageName
                    if (beforePkg != null && isAppIdentifier(beforePkg)) {
                        apps.add(beforePkg)
                    }
                    val afterPkg = event.after.packageName
                    if (afterPkg != null && isAppIdentifier(afterPkg)) {
                        apps.add(afterPkg)
                    }
                    // 从参数 JSON 中提取 package
                    val pkgFromArgs = extractAppFromArgs(event.argsJson)
                    if (pkgFromArgs != null) {
                        apps.add(pkgFromArgs)
                    }
                }
                is RunEvent.Media -> {
                    // Media.place is used directly as a string candidate, while Observed.place
                    // below is an object with kind and name.
                    if (event.place != null && isAppIdentifier(event.place)) {
                        apps.add(event.place)
                    }
                }
                is RunEvent.Observed -> {
                    // Only places of kind App are considered, and their name must still pass
                    // isAppIdentifier.
                    if (event.place != null && event.place.kind == PlaceKind.App &&
                        isAppIdentifier(event.place.name)
                    ) {
                        apps.add(event.place.name)
                    }
                }
                is RunEvent.ToolResult -> {
                    // 从 launch_app / app 类工具结果中提取
                    if (event.tool.contains("launch_app", ignoreCase = true) ||
                        event.tool.contains("app", ignoreCase = true)
                    ) {
                        // The "app" test already covers "launch_app", so any tool whose name
                        // contains "app" in any case qualifies. Its result JSON is then searched
                        // for package, packageName or app keys.
                        val pkg = extractAppFromArgs(event.resultJson)
                        if (pkg != null) {
                            apps.add(pkg)
                        }
                    }
                }
                else -> {}
            }
        }

        return apps.toList()
    }

    // ------------------------------------------------------------------
    // 规则抽取：域名（Observed.place + 工具参数中的 URL）
    // ------------------------------------------------------------------

    /**
     * 从 RunEvent 列表中提取涉及的域名。
     *
     * 来源：
     * 1. ActionTarget 参数中的 url / link
     * 2. Media 事件的 place
     * 3. Observed.place（Site 类型直接使用，其他类型解析 host）
     * 4. web / link 类 ToolResult 中的 url / link
     */
    internal fun extractDomains(events: List<RunEvent>): List<String> {
        // As with apps, the ordered set drops repeats and keeps first-seen order.
        val domains = mutableSetOf<String>()

        for (event in events) {
            when (event) {
                is RunEvent.ActionTarget -> {
                    // Only the url key, or link when url is absent, is read from the action
                    // arguments, then normalized by extractHost.
                    val domain = extractHostFromArgs(event.argsJson)
                    if (domain != null) {
                        domains.add(domain)
                    }
                }
                is RunEvent.Media -> {
                    if (event.place != null) {
                        // Media places go through extractHost, so "tmall.com" is kept while
                        // "com.example.app" is rejected by its com. rule.
                        val host = extractHost(event.place)
                        if (host != null) {
                            domains.add(host)
                        }
                    }
                }
                is RunEvent.Observed -> {
                    if (event.place != null) {
                        // Site places are added verbatim without extractHost, so they are neither
                        // trimmed nor stripped of a scheme.
                        if (event.place.kind == PlaceKind.Site) {
                            domains.add(event.place.name)
                        } else {
                            val host = extractHost(event.place.name)
                            if (host != null) {
                                domains.add(host)
                            }
                        }
                    }
                }
                is RunEvent.ToolResult -> {
                    // Tools whose names contain "web" or "link" in any case have their result JSON
                    // searched for url or link.
                    if (event.tool.contains("web", ignoreCase = true) ||
                        event.tool.contains("link", ignoreCase = true)
                    ) {
                        val host = extractHostFromArgs(event.resultJson)
                        if (host != null) {
                            domains.add(host)
                        }
                    }
                }
                else -> {}
            }
        }

        return domains.toList()
    }

    // ------------------------------------------------------------------
    // 规则抽取：关键步骤（effective ActionTarget → TaskMemoryStep）
    // ------------------------------------------------------------------

    /**
     * 从 RunEvent 列表中提取关键操作步骤。
     *
     * 策略：
     * 1. 若存在 ActionTarget（新格式），取 effective=true 的操作
     * 2. 若不存在 ActionTarget（旧数据），从 ToolResult 中提取成功操作
     * 3. 每条步骤限制在 30 步以内
     */
    internal fun extractKeySteps(events: List<RunEvent>): List<TaskMemoryStep> {
        val steps = mutableListOf<TaskMemoryStep>()

        // 优先从 ActionTarget（新格式）抽取
        val actionTargets = events.filterIsInstance<RunEvent.ActionTarget>()
        // The branch depends only on whether any ActionTarget exists. If some exist but none is
        // effective, the result is empty and the ToolResult fallback is not used.
        if (actionTargets.isNotEmpty()) {
            val effectiveOps = actionTargets.filter { it.effective }
            var stepNum = 1
            for (op in effectiveOps) {
                // The target name is optional, and describeAction falls back to generic wording
                // when it is missing.
                val desc = describeAction(op.tool, op.argsJson, op.target?.name)
                steps.add(
                    TaskMemoryStep(
                        step = stepNum++,
                        tool = op.tool,
                        action = desc,
                        note = op.before.packageName ?: op.after.packageName,
                    ),
                )
            }
        } else {
            // 旧数据回退：从 ToolResult 抽取（只取有意义的操作）
            val toolResults = events.filterIsInstance<RunEvent.ToolResult>()
                .filter { it.changed != false }
            // 只取关键操作（tap/type/launch/navigate/scroll/key/click）
            val meaningful = toolResults.filter { tr ->
                isMeaningfulActionTool(tr.tool)
            }
            // The fallback keeps results whose changed flag is true or null, then only tools
            // accepted by isMeaningfulActionTool, and numbers them from 1.
            var stepNum = 1
            // This take bounds the fallback loop early. The final take(MAX_STEPS) is what caps the
            // effective-action branch, which numbers every effective op before truncation.
            for (tr in meaningful.take(MAX_STEPS)) {
                val desc = describeToolResult(tr.tool, tr.resultJson)
                steps.add(
                    TaskMemoryStep(
                        step = stepNum++,
                        tool = tr.tool,
                        action = desc,
                    ),
                )
            }
        }

        // 限制 ≤30 步
        return steps.take(MAX_STEPS)
    }

    // ------------------------------------------------------------------
    // 内部工具方法
    // ------------------------------------------------------------------

    /** 判断字符串是否为应用标识（包名或已知应用名） */
    private fun isAppIdentifier(name: String): Boolean {
        // 过滤掉明显的网站名
        if (name.startsWith("网站 ")) return false
        // 包名格式：com.xxx.yyy
        if (name.contains('.')) {
            // Any dot passes, so a dotted host such as "tmall.com" also counts as an app
            // identifier here.
            return true
        }
        // 简单应用名（无路径分隔符且无协议前缀）
        return !name.contains('/') && !name.contains(':')
    }

    /** 从 JSON 参数中提取应用包名 */
    private fun extractAppFromArgs(argsJson: String?): String? {
        // Null or blank input returns before parsing.
        if (argsJson.isNullOrBlank()) return null
        return try {
            val el = json.parseToJsonElement(argsJson)
            // JSON that is not an object, such as an array or a bare string, yields null.
            val obj = el as? JsonObject ?: return null
            // Keys are tried in order: package, then packageName, then app. The first present key
            // wins even if its value is JSON null. If the value is an object or array,
            // jsonPrimitive throws and the catch below returns null.
            val pkg = obj["package"] ?: obj["packageName"] ?: obj["app"]
            pkg?.jsonPrimitive?.contentOrNull
        } catch (_: Exception) {
            null
        }
    }

    /** 从 place 字符串中提取 host（如 "tmall.com" → "tmall.com"） */
    private fun extractHost(raw: String): String? {
        // 去除 "网站 " 前缀
        val cleaned = if (raw.startsWith("网站 ")) {
            // The site prefix is removed and the remainder trimmed, so "网站  tmall.com" becomes
            // "tmall.com".
            raw.removePrefix("网站 ").trim()
        } else {
            raw.trim()
        }

        // 如果是 URL 格式，提取 host（无 host 时保留原串）
        return try {
            if (cleaned.startsWith("http://") || cleaned.startsWith("https://")) {
                URI(cleaned).host ?: cleaned
            } else if (cleaned.contains(".") && !cleaned.contains(" ") && !cleaned.startsWith("com.")) {
                // 简单判断是域名格式
                cleaned
            } else {
                // Strings with no dot, with a space, or starting with "com." are not treated as
                // domains, for example "com.taobao.taobao".
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 从工具参数 JSON 中提取 host（url / link 参数） */
    private fun extractHostFromArgs(argsJson: String?): String? {
        // Null or blank input returns before parsing, matching extractAppFromArgs.
        if (argsJson.isNullOrBlank()) return null
        return try {
            val el = json.parseToJsonElement(argsJson)
            val obj = el as? JsonObject ?: return null
            // url takes precedence over link. The value goes through extractHost, so a bare dotted
            // host without a scheme is accepted too.
            val url = obj["url"] ?: obj["link"]
            val urlStr = url?.jsonPrimitive?.contentOrNull
            if (urlStr != null) {
                extractHost(urlStr)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 为操作事件生成人类可读描述 */
    private fun describeAction(tool: String, argsJson: String, targetDesc: String?): String {
        // Unparseable or non-object arguments leave argsObj null, so only the parameterless
        // descriptions can be produced.
        val argsObj = try {
            json.parseToJsonElement(argsJson) as? JsonObject
        } catch (_: Exception) {
            null
        }
        // text is read once up front and used only by the type branch.
        val text = argsObj?.get("text")?.jsonPrimitive?.contentOrNull

        // Branches are tested in order with case-sensitive contains, and the first match wins. For
        // example, "type_key" is described as typing, not as a key press.
        return when {
            tool.contains("tap") -> {
                if (!targetDesc.isNullOrBlank()) "点击 [$targetDesc]" else "点击屏幕元素"
            }
            tool.contains("type") -> {
                if (text != null && !targetDesc.isNullOrBlank()) {
                    "在 [$targetDesc] 输入 \"$text\""
                } else if (text != null) {
                    "输入 \"$text\""
                } else {
                    "输入文本"
                }
            }
            tool.contains("launch") -> {
                // A missing package gives an empty string, and the trim removes the trailing space
                // left after the label.
                val pkg = argsObj?.get("package")?.jsonPrimitive?.contentOrNull ?: ""
                "启动应用 $pkg".trim()
            }
            tool.contains("navigate") -> {
                val url = argsObj?.get("url")?.jsonPrimitive?.contentOrNull ?: ""
                "访问网址 $url".trim()
            }
            tool.contains("scroll") -> "滑动屏幕"
            tool.contains("key") -> {
                val key = argsObj?.get("key")?.jsonPrimitive?.contentOrNull ?: ""
                "按键 $key".trim()
            }
            else -> {
                // Unmatched tools, including click-style names, are shown as "tool -> target", or
                // as the bare tool name when no target is known.
                if (!targetDesc.isNullOrBlank()) "$tool -> $targetDesc" else tool
            }
        }
    }

    /** 为旧数据的 ToolResult 生成描述 */
    private fun describeToolResult(tool: String, resultJson: String?): String {
        // The description is the tool name after a fixed prefix, so tool "tap" gives "执行 tap".
        return "执行 $tool"
    }

    /** 判断工具名是否为有意义的操作类 */
    private fun isMeaningfulActionTool(tool: String): Boolean {
        // Lowercasing makes this check case-insensitive, unlike the case-sensitive matching in
        // describeAction.
        val lower = tool.lowercase()
        return lower.contains("tap") ||
            lower.contains("type") ||
            lower.contains("launch") ||
            lower.contains("navigate") ||
            lower.contains("scroll") ||
            lower.contains("key") ||
            lower.contains("click")
    }
}
