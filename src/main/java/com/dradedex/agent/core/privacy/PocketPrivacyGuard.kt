/*
 * Masks personal data in text by matching seven regex entity types, keeping only non-overlapping
 * spans by priority, and replacing each span with a tag that holds a pointer key. The real value
 * is passed to RegisterBus.put under that key. sanitize does the work only for sensitive packages
 * or when force is set. sanitizeText and sanitizeScreenJson wrap it, and the JSON path walks the
 * parsed tree and cleans string values. Pointer keys come from one counter shared by all calls
 * until reset.
 */
package com.dradedex.agent.core.privacy

import com.dradedex.agent.core.bus.RegisterBus
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Pocket Privacy Shield (口袋隐私盾)
// 本地敏感数据脱敏与隐身系统核心过滤器
object PocketPrivacyGuard {

    // 自增计数器 (原子保证)
    private val counter = AtomicInteger(1)

    /**
     * Matched by case-insensitive startsWith, so any package name that begins with one of these
     * strings also counts.
     */
    private val SENSITIVE_PACKAGE_PREFIXES = setOf(
        "com.tencent.mm", // 微信
        "com.tencent.mobileqq", // QQ
        "com.eg.android.AlipayGphone", // 支付宝
        "com.android.mms", // 系统短信
        "com.google.android.apps.messaging", // 谷歌消息
        "com.samsung.android.messaging", // 三星短信
        "com.coloros.mms", // OPPO短信/ColorOS系统短信
        "com.hihonor.mms", // 荣耀/华为系统短信
        "com.miui.mms", // 小米短信
        "com.vivo.mms", // vivo系统短信
        "com.miui.notes", // 小米笔记
        "com.huawei.notepad", // 华为笔记
        "com.samsung.android.app.notes", // 三星笔记
        "com.android.notes", // Android系统笔记
        "com.youdao.note" // 有道笔记
    )

    /**
     * Matched as substrings anywhere in the lowercased package name, not as whole name segments.
     */
    private val SENSITIVE_PACKAGE_KEYWORDS = listOf(
        "bank", "wallet", "alipay", "pay", "money", "credit", "finance",
        "mms", "messaging", "notes"
    )

    /**
     * An optional 86 prefix and spaces are consumed but only group 1, the 11 digits, is masked.
     * The lookarounds stop a match inside a longer digit run.
     */
    private val PHONE_REGEX = Regex("(?<!\\d)(?:(?:\\+?86)?\\s*)?(1[3-9]\\d{9})(?!\\d)")

    private val ID_CARD_REGEX = Regex("(?<!\\d)([1-9]\\d{5}(?:18|19|20)\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx])(?!\\w)")

    /**
     * 16 to 19 digits with no leading zero. An 18-digit ID number also matches here, and the
     * priority order settles that overlap.
     */
    private val BANK_CARD_REGEX = Regex("(?<!\\d)([1-9]\\d{15,18})(?!\\d)")

    /**
     * Only the 4 to 6 digits are captured, so the label text stays visible.
     */
    private val VERIFY_CODE_REGEX = Regex("(?:(?:验证码|动态码|校验码|安全码)\\s*[:：是为]?\\s*)(\\d{4,6})(?!\\d)")

    /**
     * Two alternatives: a keyword-led amount fills group 1, and a bare currency-symbol amount
     * fills group 2.
     */
    private val SALARY_OR_AMOUNT_REGEX = Regex("(?:(?:工资|薪资|实付|转账|余额|合计|总额)\\s*[:：]?\\s*(?:¥|￥|RMB|\\$)?\\s*)(\\d+(?:\\.\\d{1,2})?)|(?:(?:¥|￥|RMB|\\$)\\s*)(\\d+(?:\\.\\d{1,2})?)")

    /**
     * Needs two or more segments of 2 to 8 Han characters, each ending in one of the listed
     * suffixes.
     */
    private val ADDRESS_REGEX = Regex("(?:[\\u4e00-\\u9fa5]{2,8}(?:省|市|区|县|镇|街道|路|弄|巷|号院|大厦|小区|单元|室|栋|幢|号)){2,}")

    private val NAME_FIELD_REGEX = Regex("(?:(?:姓名|收件人|收货人|联系人|发件人|户名|持卡人)\\s*[:：]?\\s*)([\\u4e00-\\u9fa5]{2,4})(?![\\u4e00-\\u9fa5])")

    /**
     * String values under these keys are sanitized with force on, even when the caller did not
     * force.
     */
    private val SENSITIVE_JSON_KEYS = setOf(
        "text", "name", "desc", "description", "content", "hint", "title", "value", "extracted"
    )

    /**
     * Shares the object lock with sanitize, so numbering cannot restart in the middle of a pass.
     * After a reset, keys such as priv_1 are issued again.
     */
    @Synchronized
    fun reset() {
        counter.set(1)
    }

    fun isSensitivePackage(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        val lowerPkg = packageName.lowercase()
        if (SENSITIVE_PACKAGE_PREFIXES.any { lowerPkg.startsWith(it.lowercase()) }) return true
        return SENSITIVE_PACKAGE_KEYWORDS.any { lowerPkg.contains(it) }
    }

    /**
     * range holds inclusive indices into the raw text. A lower priority number wins overlaps.
     */
    private data class EntitySpan(
        val range: IntRange,
        val label: String,
        val value: String,
        val priority: Int
    )

    /**
     * maskedEntities maps each pointer key to its original value, with one entry per distinct
     * value in this call.
     */
    data class SanitizedResult(
        val sanitizedText: String,
        val replacedCount: Int,
        val maskedEntities: Map<String, String>
    )

    @Synchronized
    fun sanitize(rawText: String, packageName: String? = null, force: Boolean = false): SanitizedResult {
        /**
         * The package gate comes first, so the text is returned as is for non-sensitive apps
         * unless forced.
         */
        if (!force && !isSensitivePackage(packageName)) {
            return SanitizedResult(rawText, 0, emptyMap())
        }
        if (rawText.isBlank()) return SanitizedResult(rawText, 0, emptyMap())

        val spans = mutableListOf<EntitySpan>()

        // 1. 身份证 (Priority 1)
        ID_CARD_REGEX.findAll(rawText).forEach { match ->
            match.groups[1]?.let { spans.add(EntitySpan(it.range, "身份证", it.value, 1)) }
        }

        // 2. 银行卡 (Priority 2)
        BANK_CARD_REGEX.findAll(rawText).forEach { match ->
            match.groups[1]?.let { spans.add(EntitySpan(it.range, "银行卡", it.value, 2)) }
        }

        // 3. 手机号 (Priority 3)
        PHONE_REGEX.findAll(rawText).forEach { match ->
            match.groups[1]?.let { spans.add(EntitySpan(it.range, "手机号", it.value, 3)) }
        }

        // 4. 验证码 (Priority 4)
        VERIFY_CODE_REGEX.findAll(rawText).forEach { match ->
            match.groups[1]?.let { spans.add(EntitySpan(it.range, "验证码", it.value, 4)) }
        }

        // 5. 姓名 (Priority 5)
        NAME_FIELD_REGEX.findAll(rawText).forEach { match ->
            match.groups[1]?.let { spans.add(EntitySpan(it.range, "姓名", it.value, 5)) }
        }

        // 6. 地址 (Priority 6)
        ADDRESS_REGEX.findAll(rawText).forEach { match ->
            if (match.value.length >= 6) {
                // ADDRESS_REGEX has no capture group, so the whole match is the span.
                spans.add(EntitySpan(match.range, "地址", match.value, 6))
            }
        }

        // 7. 金额 (Priority 7)
        SALARY_OR_AMOUNT_REGEX.findAll(rawText).forEach { match ->
            val group = match.groups[1] ?: match.groups[2]
            // The alternation fills at most one of the two groups, so this takes whichever one
            // matched.
            if (group != null && group.value.isNotEmpty()) {
                spans.add(EntitySpan(group.range, "金额", group.value, 7))
            }
        }

        // 按优先级升序排列，优先级高（1）的在左，同优先级长度更长的在左
        val sorted = spans.sortedWith(compareBy<EntitySpan> { it.priority }
            .thenByDescending { it.range.last - it.range.first })

        /**
         * This is greedy: a span is kept only if it is disjoint from every span kept so far. For
         * an 18-digit ID number, the ID span (priority 1) is kept and the identical bank-card span
         * (priority 2) is dropped.
         */
        val chosen = mutableListOf<EntitySpan>()
        for (span in sorted) {
            // 核心逻辑：实体重叠区间去冲突合并，保持内容不会重复交错
            val hasOverlap = chosen.any { c ->
                val intersectStart = maxOf(c.range.first, span.range.first)
                val intersectEnd = minOf(c.range.last, span.range.last)
                // Inclusive ranges intersect when the larger start is at or before the smaller
                // end. For example, 3..5 and 5..9 overlap at 5.
                intersectStart <= intersectEnd
            }
            if (!hasOverlap) {
                chosen.add(span)
            }
        }

        /**
         * Left-to-right order lets the rebuild below copy the gaps between spans in a single pass.
         */
        chosen.sortBy { it.range.first }

        val maskedEntities = mutableMapOf<String, String>()
        /**
         * This map is local to one call, so a value repeated in a later call gets a new key.
         */
        val valueToPointer = mutableMapOf<String, String>() // 1:1 精准映射池
        val sb = StringBuilder()
        var lastIdx = 0
        var replacedCount = 0

        for (span in chosen) {
            // lastIdx is one past the previous span, so this copies the untouched text between
            // spans.
            sb.append(rawText.substring(lastIdx, span.range.first))
            val realVal = span.value
            var pointerKey = valueToPointer[realVal]
            if (pointerKey == null) {
                // The counter is global, so keys stay unique across calls even though
                // valueToPointer is per call.
                pointerKey = "priv_${counter.getAndIncrement()}"
                RegisterBus.put(pointerKey, span.value)
                maskedEntities[pointerKey] = span.value
                valueToPointer[realVal] = pointerKey
            }

            // 替换为当前轮次对应的全局 ID 指针，如果碰到重复值，指针会被完全统一复用
            val replacelHintedText = "<${span.label}:\$reg:$pointerKey>"
            // The escaped dollar produces a literal "$reg", giving tags such as <手机号:$reg:priv_3>.
            sb.append(replacelHintedText)

            // Counts every replaced span, repeats included. For example, one phone number
            // appearing twice gives 2 here but one maskedEntities entry.
            replacedCount++
            lastIdx = span.range.last + 1
        }
        /**
         * Appends the text after the last span, or the whole text if nothing was chosen.
         */
        sb.append(rawText.substring(lastIdx))

        return SanitizedResult(sb.toString(), replacedCount, maskedEntities)
    }

    fun sanitizeText(text: String, packageName: String? = null, force: Boolean = false): String {
        return sanitize(text, packageName, force).sanitizedText
    }

    fun sanitizeScreenJson(jsonString: String, packageName: String? = null, force: Boolean = false): String {
        if (!force && !isSensitivePackage(packageName)) return jsonString
        if (jsonString.isBlank()) return jsonString

        // If the input fails to parse as JSON, the whole string is sanitized as plain text
        // instead.
        return try {
            val element = Json.parseToJsonElement(jsonString)
            sanitizeJsonElement(element, packageName, force).toString()
        } catch (e: Exception) {
            sanitizeText(jsonString, packageName, force)
        }
    }

    /**
     * Rebuilds the tree immutably. Numbers, booleans and null pass through, and only string
     * content is sanitized.
     */
    private fun sanitizeJsonElement(element: JsonElement, packageName: String?, force: Boolean): JsonElement {
        return when (element) {
            is JsonObject -> {
                val newMap = element.mapValues { (key, value) ->
                    if (key in SENSITIVE_JSON_KEYS && value is JsonPrimitive && value.isString) {
                        // force is true here so these keys are masked even without the package
                        // check.
                        JsonPrimitive(sanitizeText(value.content, packageName, true))
                    } else {
                        sanitizeJsonElement(value, packageName, force)
                    }
                }
                JsonObject(newMap)
            }
            is JsonArray -> {
                // Array order is kept and each item is sanitized recursively with the caller's
                // force flag.
                val newList = element.map { sanitizeJsonElement(it, packageName, force) }
                JsonArray(newList)
            }
            is JsonPrimitive -> {
                if (element.isString) {
                    // String values that are not under sensitive keys still pass through the
                    // package gate again inside sanitize.
                    JsonPrimitive(sanitizeText(element.content, packageName, force))
                } else {
                    element
                }
            }
        }
    }
}
