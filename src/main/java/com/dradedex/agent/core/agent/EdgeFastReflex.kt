/*
 * Decides, without a remote model, whether the agent should act at once. It either presses back
 * when the last two taps hit the same target with no effect, or taps a dismiss-style element found
 * in the newest tool result's screen JSON. The plain inspect runs the loop check first, then
 * matches the parsed elements against word lists. The suspend overload consults an
 * EdgeDecisionPort only when that path returns null and the port is ready. Each result is a
 * ModelReply with a text part, one tool call and zero usage, so callers can handle it like a model
 * reply.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.edge.EdgeDecisionPort
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.ModelReply
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.model.StopReason
import com.dradedex.agent.core.model.Usage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object EdgeFastReflex {

    const val ROLE_REFLEX = "reflex"

    /**
     * A label is high confidence on an exact match, or when it starts with one of these words and
     * is at most 4 characters longer. These fire whether or not the screen looks like a dialog.
     */
    private val HIGH_CONFIDENCE_DISMISS_WORDS = setOf(
        "允许", "始终允许", "仅在使用中允许", "同意并继续", "同意并使用",
        "我已阅读并同意", "同意并授权", "跳过", "跳过广告", "跳过引导",
        "关闭广告", "知道了并关闭", "朕知道了", "开心收下",
        "残忍拒绝", "稍后再说", "以后再说", "暂不更新", "暂不升级",
        "取消更新", "暂不开启", "忽略本次",
    )

    /**
     * These count only when isDialogContext holds, on an exact match or a prefix match with at
     * most 3 extra characters.
     */
    private val CONTEXT_SENSITIVE_WORDS = setOf(
        "好的", "知道了", "我知道了", "放弃", "进入应用", "立即体验", "直接进入",
    )

    /**
     * Searched case-insensitively in the joined labels of all elements; any hit, together with at
     * most 20 elements, marks the screen as a dialog.
     */
    private val DIALOG_CONTEXT_CLUES = listOf(
        "权限申请", "权限提示", "获取权限", "想要访问", "隐私政策",
        "服务协议", "青少年模式", "未成年人防沉迷", "版本更新", "发现新版本", "新版本上线",
    )

    /**
     * Checked by exact, case-sensitive set membership and only in dialog context, which is why
     * both "x" and "X" are listed.
     */
    private val EXACT_CLOSE_LABELS = setOf("close", "cancel", "dismiss", "x", "X", "✕", "✖")

    /**
     * reason is a short tag such as "anti_loop_breaker" or "obstacle_popup: <label>", kept apart
     * from the text part inside reply.
     */
    data class ReflexResult(
        val reply: ModelReply,
        val reason: String,
    )

    /**
     * Returns null unless the loop breaker fires or the newest tool result holds a matching
     * element.
     */
    fun inspect(
        history: List<Message>,
        userGoal: String,
        step: Int,
    ): ReflexResult? {
        // Lowercased once so that each candidate label, also lowercased, can be tested for
        // containment in the goal.
        val goalLower = userGoal.lowercase()

        // The loop breaker takes priority, so a visible popup is ignored while a dead tap loop is
        // being broken.
        checkLoopBreak(history)?.let { return it }

        // asReversed puts the newest message first, but flatMap keeps part order inside a message,
        // so this picks the first ToolResult of the latest message that has one.
        val lastResult = history.asReversed()
            .flatMap { it.parts }
            .filterIsInstance<Part.ToolResult>()
            .firstOrNull() ?: return null

        val resultContent = lastResult.content ?: ""
        // A cheap substring test that avoids parsing results that mention neither key.
        if (!resultContent.contains("elements") && !resultContent.contains("screen")) return null

        // The Triple holds ref, centre coordinate and label.
        val result = findObstacleElement(resultContent, goalLower) ?: return null

        return buildReflexResult(
            targetRef = result.first,
            targetCoord = result.second,
            label = result.third,
            actionReason = "⚡ 端侧闪电直通: 自动关闭阻断弹窗【${result.third}】",
            resultReason = "obstacle_popup: ${result.third}",
        )
    }

    suspend fun inspect(
        history: List<Message>,
        userGoal: String,
        step: Int,
        edgePort: EdgeDecisionPort,
    ): ReflexResult? {
        // The word-list result, including a loop-breaker back press, wins; the port is asked only
        // when that returns null.
        inspect(history, userGoal, step)?.let { return it }

        if (!edgePort.isReady) return null

        val goalLower = userGoal.lowercase()
        val lastResult = history.asReversed()
            .flatMap { it.parts }
            .filterIsInstance<Part.ToolResult>()
            .firstOrNull() ?: return null

        val resultContent = lastResult.content ?: ""
        if (!resultContent.contains("elements") && !resultContent.contains("screen")) return null

        // The port path always yields a non-null ref, so its taps always carry "ref" and add x/y
        // only when bounds are usable.
        val result = findObstacleElementMnn(resultContent, goalLower, edgePort) ?: return null

        return buildReflexResult(
            targetRef = result.first,
            targetCoord = result.second,
            label = result.third,
            actionReason = "⚡ 端侧 MNN 指针直通: 自动关闭阻断弹窗【${result.third}】",
            resultReason = "mnn_obstacle_popup: ${result.third}",
        )
    }

    /**
     * Example: ref "r5" with bounds [100,200,300,260] gives
     * {"ref":"r5","x":200,"y":230,"reason":...}; either key group is left out when null.
     */
    private fun buildReflexResult(
        targetRef: String?,
        targetCoord: Pair<Int, Int>?,
        label: String,
        actionReason: String,
        resultReason: String,
    ): ReflexResult {
        val argsJson = buildJsonObject {
            targetRef?.let { put("ref", it) }
            targetCoord?.let { put("x", it.first); put("y", it.second) }
            put("reason", actionReason)
        }
        // The id joins a fixed prefix with wall-clock milliseconds.
        val toolId = "reflex_${System.currentTimeMillis()}"
        val toolCall = Part.ToolCall(toolId, "phone_tap", argsJson.toString())

        // Usage is zero because no model tokens were spent.
        return ReflexResult(
            reply = ModelReply(
                parts = listOf(Part.Text(actionReason), toolCall),
                stopReason = StopReason.ToolUse,
                usage = Usage(0, 0, 0),
            ),
            reason = resultReason,
        )
    }

    // Two identical taps in a row that changed nothing on screen trigger a "back" press.
    private fun checkLoopBreak(history: List<Message>): ReflexResult? {
        // Only tool calls in assistant messages count; the last two may sit in one message or in
        // two.
        val recentCalls = history.filter { it.role == Role.Assistant }
            .flatMap { it.parts }
            .filterIsInstance<Part.ToolCall>()
            .takeLast(2)
        if (recentCalls.size < 2) return null

        val prev = recentCalls[0]
        val curr = recentCalls[1]
        // Any other tool as the newest or second-newest call, such as phone_back, ends the check.
        if (prev.name != "phone_tap" || curr.name != "phone_tap") return null

        val prevKey = extractRefOrCoord(prev.argsJson)
        val currKey = extractRefOrCoord(curr.argsJson)
        // Keys come from extractRefOrCoord, where a ref outranks coordinates, so a tap by ref and
        // a tap by the same coordinates do not match.
        if (prevKey == null || currKey == null || prevKey != currKey) return null

        val lastResult = history.asReversed()
            .flatMap { it.parts }
            .filterIsInstance<Part.ToolResult>()
            .firstOrNull() ?: return null

        // A failed result, or one with error, confirmation or hand-off markers, leaves the
        // decision to the model.
        if (lastResult.error) return null
        val content = lastResult.content ?: ""
        if (content.contains("\"error\"") || content.contains("confirmation_required") || content.contains("hand_to_user")) return null
        // An explicit no-change marker is required in one of these three exact spellings; other
        // spacing does not match.
        if (!content.contains("\"changed\":false") && !content.contains("\"changed\": false") && !content.contains("\"effect\":\"no_effect\"")) return null

        val toolId = "breaker_${System.currentTimeMillis()}"
        val backCall = Part.ToolCall(toolId, "phone_back", "{}")

        return ReflexResult(
            reply = ModelReply(
                parts = listOf(Part.Text("🛡️ 端侧熔断: 检测到连续同位置点击无效，自动触发物理返回尝试脱困"), backCall),
                stopReason = StopReason.ToolUse,
                usage = Usage(0, 0, 0),
            ),
            reason = "anti_loop_breaker",
        )
    }

    /**
     * Malformed JSON or a non-object argument gives null, and then no loop is detected.
     */
    private fun extractRefOrCoord(argsJson: String): String? {
        return try {
            val args = Json.parseToJsonElement(argsJson).takeIf { it is JsonObject } as? JsonObject ?: return null
            val ref = (args["ref"] as? JsonPrimitive)?.contentOrNull
            if (!ref.isNullOrBlank()) return "ref:$ref"
            // Example: (110,240) and (124,249) both map to coord:4,9, while x=124 and x=125 fall
            // into buckets 4 and 5.
            val x = (args["x"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
            val y = (args["y"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
            // Coordinates are bucketed into 25px cells so nearby taps count as the same spot
            if (x != null && y != null) "coord:${x / 25},${y / 25}"
            else null
        } catch (_: Exception) { null }
    }

    /**
     * Scans elements in array order and returns the first clickable one that passes every filter,
     * or null.
     */
    private fun findObstacleElement(content: String, userGoalLower: String): Triple<String?, Pair<Int, Int>?, String>? {
        try {
            val obj = Json.parseToJsonElement(content).takeIf { it is JsonObject } as? JsonObject ?: return null
            val screenObj = obj["screen"] as? JsonObject
            // Elements are read from "screen" when that object exists, otherwise from the top
            // level.
            val elementsArray = (screenObj ?: obj)["elements"] as? JsonArray ?: return null
            val items = elementsArray.mapNotNull { it as? JsonObject }

            val allLabels = items.mapNotNull {
                ((it["name"] as? JsonPrimitive)?.contentOrNull
                    ?: (it["text"] as? JsonPrimitive)?.contentOrNull
                    ?: (it["desc"] as? JsonPrimitive)?.contentOrNull)
            }.joinToString(" ")
            val isDialogContext = DIALOG_CONTEXT_CLUES.any { allLabels.contains(it, ignoreCase = true) } && items.size <= 20

            for (item in items) {
                val clickable = (item["clickable"] as? JsonPrimitive)?.contentOrNull
                // contentOrNull is "true" for both a JSON boolean and the string "true", so both
                // count as clickable.
                if (clickable != "true") continue

                // Unlike allLabels, this lookup also falls back to "description".
                val text = ((item["name"] as? JsonPrimitive)?.contentOrNull
                    ?: (item["text"] as? JsonPrimitive)?.contentOrNull
                    ?: (item["desc"] as? JsonPrimitive)?.contentOrNull
                    ?: (item["description"] as? JsonPrimitive)?.contentOrNull
                    ?: ""
                ).trim()

                if (text.isEmpty()) continue
                // Labels of 2+ characters found in the goal are skipped, so the reflex does not
                // tap what the user asked for; one-character labels like "x" are never excluded
                // this way.
                if (text.length >= 2 && userGoalLower.contains(text.lowercase())) continue

                val boundsArr0 = (item["bounds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() }
                // Skip near full-screen containers
                if (boundsArr0 != null && boundsArr0.size >= 4) {
                    val w = boundsArr0[2] - boundsArr0[0]
                    val h = boundsArr0[3] - boundsArr0[1]
                    // Example: [0,0,1080,1920] gives w 1080 and h 1920 and is skipped; staying
                    // within either limit keeps the element.
                    if (w > 850 && h > 800) continue
                }

                val isHighConfidence = text in HIGH_CONFIDENCE_DISMISS_WORDS
                    || HIGH_CONFIDENCE_DISMISS_WORDS.any { text.startsWith(it) && text.length <= it.length + 4 }

                val isContextSensitive = isDialogContext && (
                    text in CONTEXT_SENSITIVE_WORDS ||
                    CONTEXT_SENSITIVE_WORDS.any { text == it || (text.startsWith(it) && text.length <= it.length + 3) } ||
                    text in EXACT_CLOSE_LABELS
                )

                if (!isHighConfidence && !isContextSensitive) continue

                val ref = (item["ref"] as? JsonPrimitive)?.contentOrNull
                // The centre uses integer division: [100,200,301,261] gives (200,230).
                val coord = boundsArr0?.let {
                    if (it.size >= 4) Pair((it[0] + it[2]) / 2, (it[1] + it[3]) / 2) else null
                }

                // An element with neither a ref nor four numeric bounds is passed over and the
                // scan goes on.
                if (ref == null && coord == null) continue
                return Triple(ref, coord, text)
            }
        } catch (_: Exception) { }
        // Also reached when any exception is swallowed during parsing or the scan.
        return null
    }

    /**
     * Builds candidates with the same goal and full-screen filters, lets the port pick a ref, then
     * maps that ref back to its element.
     */
    private suspend fun findObstacleElementMnn(
        content: String,
        userGoalLower: String,
        edgePort: EdgeDecisionPort,
    ): Triple<String, Pair<Int, Int>?, String>? {
        return try {
            val obj = Json.parseToJsonElement(content).takeIf { it is JsonObject } as? JsonObject ?: return null
            val screenObj = obj["screen"] as? JsonObject
            val elementsArray = (screenObj ?: obj)["elements"] as? JsonArray ?: return null
            val items = elementsArray.mapNotNull { it as? JsonObject }
            // Screens with more than 18 elements never reach the port.
            if (items.size > 18) return null

            val fullLabels = items.mapNotNull {
                ((it["name"] as? JsonPrimitive)?.contentOrNull
                    ?: (it["text"] as? JsonPrimitive)?.contentOrNull
                    ?: (it["desc"] as? JsonPrimitive)?.contentOrNull)
            }.joinToString(" ")

            // Unlike the word-list path, a ref is required here, empty labels are allowed and role
            // defaults to "Button".
            val candidates = items.mapNotNull { item ->
                if (item["clickable"] !is JsonPrimitive || (item["clickable"] as JsonPrimitive).contentOrNull != "true") return@mapNotNull null
                val ref = (item["ref"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                val rawLabel = (item["name"] as? JsonPrimitive)?.contentOrNull
                    ?: (item["text"] as? JsonPrimitive)?.contentOrNull
                    ?: (item["desc"] as? JsonPrimitive)?.contentOrNull
                    ?: (item["description"] as? JsonPrimitive)?.contentOrNull
                    ?: ""
                val label = rawLabel.trim()
                if (label.length >= 2 && userGoalLower.contains(label.lowercase())) return@mapNotNull null

                val boundsArr = (item["bounds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() }
                if (boundsArr != null && boundsArr.size >= 4) {
                    if (boundsArr[2] - boundsArr[0] > 850 && boundsArr[3] - boundsArr[1] > 800) return@mapNotNull null
                }

                EdgeDecisionPort.EdgeCandidate(
                    ref = ref,
                    role = (item["role"] as? JsonPrimitive)?.contentOrNull ?: "Button",
                    label = label,
                    bounds = boundsArr?.toIntArray(),
                )
            }

            if (candidates.isEmpty() || candidates.size > 18) return null

            // Passes the goal, the first 300 characters of the joined labels, the candidates and
            // 0.85f; a null answer means no tap.
            val targetRef = edgePort.pickObstacleDismissRef(userGoalLower, fullLabels.take(300), candidates, 0.85f)
                ?: return null

            // The first element with the chosen ref is used; a ref that matches no element gives
            // null.
            val targetItem = items.firstOrNull { (it["ref"] as? JsonPrimitive)?.contentOrNull == targetRef } ?: return null
            // The label feeds only the reason text, with a fixed fallback when the element has
            // none.
            val text = ((targetItem["name"] as? JsonPrimitive)?.contentOrNull
                ?: (targetItem["text"] as? JsonPrimitive)?.contentOrNull
                ?: (targetItem["desc"] as? JsonPrimitive)?.contentOrNull
                ?: "关闭").trim()

            val coord = (targetItem["bounds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() }?.let {
                if (it.size >= 4) Pair((it[0] + it[2]) / 2, (it[1] + it[3]) / 2) else null
            }

            Triple(targetRef, coord, text)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates, while other failures become null.
            throw e
        } catch (_: Exception) { null }
    }
}
