/*
 * Redacts sensitive data from plain text, screen JSON and screenshots. sanitizeText collects
 * candidate spans from fixed regexes, from context rules and from an optional injected recognizer.
 * It keeps a subset in which no two spans overlap and replaces each kept span with a pointer tag,
 * while the raw value goes to RegisterBus. sanitizeScreenJson parses the JSON and sends its string
 * values through sanitizeText. For images, planVisualRedactions turns OCR lines and secret UI
 * elements into padded, merged regions in 0–999 normalized coordinates, and redactPixels paints
 * those regions onto a pixel copy.
 */
package com.dradedex.agent.core.security

import com.dradedex.agent.core.bus.RegisterBus
import com.dradedex.agent.core.privacy.PocketPrivacyGuard
import com.dradedex.agent.core.uistate.UiElement
import com.dradedex.agent.core.uistate.VisibleTextLine
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.atomic.AtomicInteger

/**
 * 语境化混合隐私底座：文本与屏幕 JSON 脱敏层。
 *
 * - 正则（手机号 / 身份证 / 银行卡 / 验证码 / Token / 邮箱等）+ OCR 坐标上下文语境推断。
 * - 原始敏感值仅存 [RegisterBus]，对外只暴露 `<标签:$reg:id>` 指针。
 * - 敏感包名由 [PocketPrivacyGuard] 判定，命中时强制脱敏。
 * - 截图像素隐私化：仅接收预计算 [RedactionRegion]。
 */
object HybridPrivacyFirewall {

    /**
     * Source of the numeric suffix in every hpf_N pointer id, shared by sanitizeText and the
     * secret-field path of sanitizeJsonElement. Ids keep rising across calls until reset.
     */
    private val counter = AtomicInteger(1)

    private const val DEFAULT_MOSAIC_BLOCK_PX = 12
    /**
     * Fill used by redactPixels for SOLID_MASK regions when the caller passes no maskColor.
     */
    private const val DEFAULT_MASK_COLOR = 0xFF111827.toInt()

    /** 可选注入的语义实体识别器（默认为空）。 */
    @Volatile
    private var customRecognizer: ContextEntityRecognizer? = null

    /**
     * The field is volatile, so a recognizer set on one thread is seen by the next sanitizeText
     * call on any thread. Passing null turns the extra detection off.
     */
    fun setContextRecognizer(recognizer: ContextEntityRecognizer?) {
        customRecognizer = recognizer
    }

    /**
     * After reset the next id is hpf_1 again, so a new pointer can carry the same id as one issued
     * before the reset.
     */
    @Synchronized
    fun reset() {
        counter.set(1)
        PocketPrivacyGuard.reset()
    }

    /**
     * Decides whether sanitizeText and sanitizeScreenJson must redact even when the text has no
     * high-risk word, and whether planVisualRedactions treats the app as sensitive.
     */
    fun isSensitivePackage(packageName: String?): Boolean =
        PocketPrivacyGuard.isSensitivePackage(packageName)

    // --- 正则（结构化唯一标识）------------------------------------------------------

    private val PHONE_REGEX = Regex("""(?<!\d)(?:(?:\+?86)?\s*)?(1[3-9]\d{9})(?!\d)""")
    /**
     * Matches 18 characters: a 6-digit prefix that does not start with 0, a year from 18xx to
     * 20xx, a month, a day, 3 digits and a final digit or X. The (?!\w) stops a match when a
     * letter or digit follows.
     */
    private val ID_CARD_REGEX = Regex(
        """(?<!\d)([1-9]\d{5}(?:18|19|20)\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\d|3[01])\d{3}[\dXx])(?!\w)"""
    )
    /** 弹性银行卡：16–19 位，允许空格/短横分段，Luhn + 语境门控。 */
    private val BANK_CARD_FLEX_REGEX = Regex(
        """(?<!\d)(?:\d{4}[-\s]?){3,4}\d{3,4}(?!\d)"""
    )
    /** 常见脱敏卡号 / 前缀(4~6) + 星号 + 后四位 */
    private val MASKED_CARD_REGEX = Regex(
        """(?<!\d)\d{4,6}\*{4,10}\d{4}(?!\d)"""
    )
    /**
     * Only group 1, the 4–8 digits, becomes a span. The cue word and separator stay visible, so
     * "验证码:123456" keeps "验证码:".
     */
    private val VERIFY_CODE_REGEX = Regex(
        """(?:(?:验证码|动态码|校验码|安全码|取件码|确认码|OTP)\s*[:：是为]?\s*)(\d{4,8})(?!\d)""",
        RegexOption.IGNORE_CASE
    )
    /** 图片化验证码：OCR 上下文中独立 4–8 位数字。 */
    private val STANDALONE_OTP_REGEX = Regex("""\d{4,8}""")
    /**
     * Any 4–8 digit run not touching other digits. collectContextEntitySpans applies it only when
     * an OTP cue appears somewhere in the text.
     */
    private val CONTEXT_OTP_VALUE_REGEX = Regex("""(?<!\d)(\d{4,8})(?!\d)""")
    /**
     * Group 1 is the 4–32 characters after a password keyword, up to whitespace or the listed
     * comma, period or semicolon. Only that group is redacted.
     */
    private val PASSWORD_INLINE_REGEX = Regex(
        """(?:(?:密码|支付密码|登录密码|口令|PIN码?|password|passcode|pwd)\s*[:：是为]?\s*)([^\s，,。;；]{4,32})""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Group 1 exists only in the Bearer branch, so "Bearer " stays visible and only the credential
     * is redacted. The sk-, ghp_ and AKIA forms are redacted as the whole match.
     */
    private val TOKEN_REGEX = Regex(
        """\b(?:sk-[A-Za-z0-9_-]{16,}|ghp_[A-Za-z0-9]{20,}|AKIA[0-9A-Z]{16})\b|Bearer\s+([A-Za-z0-9._\-]{16,})"""
    )
    private val EMAIL_REGEX = Regex(
        """[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+\.[A-Za-z]{2,}"""
    )
    /**
     * The first branch captures an amount after a keyword such as 余额 (the currency sign is
     * optional). The second branch captures an amount after a currency sign alone.
     * collectRegexSpans takes whichever group matched.
     */
    private val AMOUNT_REGEX = Regex(
        """(?:(?:工资|薪资|实付|转账|余额|合计|总额)\s*[:：]?\s*(?:¥|￥|RMB|\$)?\s*)(\d+(?:\.\d{1,2})?)|(?:(?:¥|￥|RMB|\$)\s*)(\d+(?:\.\d{1,2})?)"""
    )
    /**
     * Requires at least two consecutive chunks, each made of 2–8 Han characters and ending in a
     * place suffix, so a single "北京市" does not match.
     */
    private val ADDRESS_REGEX = Regex(
        """(?:[\u4e00-\u9fa5]{2,8}(?:省|市|区|县|镇|街道|路|弄|巷|号院|大厦|小区|单元|室|栋|幢|号)){2,}"""
    )
    /** 收件人 / 收款人 / 联系人字段后的中文姓名（2–4 字）。 */
    private val NAME_FIELD_REGEX = Regex(
        """(?:(?:姓名|收件人|收货人|联系人|发件人|户名|持卡人)\s*[:：]?\s*)([\u4e00-\u9fa5]{2,4})(?![\u4e00-\u9fa5])"""
    )
    /** 转账 / 收款语境中的可疑姓名。 */
    private val CONTEXT_PERSON_REGEX = Regex(
        """(?:(?:转账给|汇款给|发给|转给|收款方|收款人|打款给)\s*[:：]?\s*)([\u4e00-\u9fa5]{2,4})(?![\u4e00-\u9fa5])"""
    )

    // --- 语境锚点（OCR 坐标相邻推断）-----------------------------------------------

    private val OTP_CONTEXT_CUE = Regex("""验证码|动态码|校验码|安全码|OTP|verification\s*code|passcode""", RegexOption.IGNORE_CASE)
    /**
     * Password cue. classifyOcrLine also uses it to keep a line that is only the label from
     * counting as the password value.
     */
    private val PASSWORD_CONTEXT_CUE = Regex("""密码|口令|password|passcode|pin码?|pwd""", RegexOption.IGNORE_CASE)
    private val CARD_CONTEXT_CUE = Regex("""银行卡|储蓄卡|信用卡|卡号|card\s*number""", RegexOption.IGNORE_CASE)
    private val PHONE_CONTEXT_CUE = Regex("""手机|电话|联系方式|phone|tel""", RegexOption.IGNORE_CASE)
    /**
     * Gate for both sanitize entry points. Unless force is set or the package is sensitive, text
     * with no match here is returned untouched.
     */
    private val HIGH_RISK_TEXT_TRIGGER = Regex(
        """验证码|密码|口令|银行卡|身份证|sk-[A-Za-z0-9_-]{16,}|Bearer\s+[A-Za-z0-9._\-]{16,}""",
        RegexOption.IGNORE_CASE
    )

    /** 非真实姓名的常见对象词，避免误标「对方 / 商户」等。 */
    private val NON_PERSON_STOPWORDS = setOf(
        "对方", "好友", "朋友", "商户", "商家", "银行", "客服", "本人", "自己", "公司",
    )

    /**
     * String values under these keys are always sanitized with force=true, whatever the package.
     */
    private val SENSITIVE_JSON_KEYS = setOf(
        "text", "name", "desc", "description", "content", "hint", "title", "value", "extracted",
    )

    // --- 文本脱敏 -------------------------------------------------------------------

    @Synchronized
    fun sanitizeText(
        rawText: String,
        packageName: String? = null,
        force: Boolean = false,
    ): HybridSanitizeResult {
        // Blank input comes back unchanged, with zero redactions and empty maps.
        if (rawText.isBlank()) return HybridSanitizeResult(rawText, 0, emptyMap(), emptySet())

        val sensitiveApp = isSensitivePackage(packageName)
        val highRiskTrigger = HIGH_RISK_TEXT_TRIGGER.containsMatchIn(rawText)

        // Skips every regex pass when nothing calls for redaction. For example, "hello
        // 13800138000" from a non-sensitive app is returned as is.
        if (!force && !sensitiveApp && !highRiskTrigger) {
            return HybridSanitizeResult(rawText, 0, emptyMap(), emptySet())
        }

        val spans = mutableListOf<DetectedSpan>()
        // Spans may overlap or duplicate each other here. For example, "验证码:123456" gives the same
        // range from VERIFY_CODE_REGEX and from CONTEXT_OTP_VALUE_REGEX, and resolveNonOverlapping
        // later keeps one of them.
        collectRegexSpans(rawText, spans)
        collectContextEntitySpans(rawText, spans)

        // A recognizer span is kept only if start >= 0, start < end and end <= length. Any other
        // span is dropped silently instead of throwing.
        customRecognizer?.detect(rawText, packageName)?.forEach { span ->
            if (span.startInclusive in 0..<span.endExclusive && span.endExclusive <= rawText.length) {
                spans.add(
                    DetectedSpan(
                        range = span.startInclusive until span.endExclusive,
                        category = span.category,
                        value = rawText.substring(span.startInclusive, span.endExclusive),
                    )
                )
            }
        }

        if (spans.isEmpty()) {
            return HybridSanitizeResult(rawText, 0, emptyMap(), emptySet())
        }

        // resolveNonOverlapping returns the spans sorted by start, which the single left-to-right
        // rebuild below depends on.
        val resolved = resolveNonOverlapping(spans)
        val signMap = mutableMapOf<String, String>()
        // Within one call, equal raw values share one id. Two identical phone numbers both become
        // hpf_5, and RegisterBus receives the value once.
        val dedupe = mutableMapOf<String, String>()
        val categories = mutableSetOf<SensitiveCategory>()
        var redactionCount = 0
        val builder = StringBuilder()
        var cursor = 0

        for (span in resolved) {
            // Defensive skip for any span that starts before text already written.
            if (span.range.first < cursor) continue
            // Copies the untouched text between the previous span and this one.
            builder.append(rawText, cursor, span.range.first)
            val tag = dedupe.getOrPut(span.value) {
                val id = "hpf_${counter.getAndIncrement()}"
                RegisterBus.put(id, span.value)
                signMap[id] = span.value
                id
            }
            // The tag keeps the category label visible and points to the stored value, e.g.
            // "<labelZh:$reg:hpf_3>".
            builder.append("<${span.category.labelZh}:\$reg:$tag>")
            categories.add(span.category)
            redactionCount++
            cursor = span.range.last + 1
        }
        // Appends the tail after the last span. With no spans kept, this copies the whole text.
        builder.append(rawText, cursor, rawText.length)

        // redactionCount counts replaced spans, including repeats. signMap holds one entry per new
        // id.
        return HybridSanitizeResult(builder.toString(), redactionCount, signMap, categories)
    }

    /** 屏幕 JSON 脱敏；解析失败时按纯文本处理。 */
    fun sanitizeScreenJson(
        jsonString: String,
        packageName: String? = null,
        force: Boolean = false,
    ): String {
        // Blank input is returned as is and never reaches the parser.
        if (jsonString.isBlank()) return jsonString
        // Same gate as sanitizeText, plus the literal "secret" key, so UI trees that mark secret
        // fields are always parsed.
        if (!force &&
            !isSensitivePackage(packageName) &&
            !jsonString.contains("\"secret\"", ignoreCase = true) &&
            !HIGH_RISK_TEXT_TRIGGER.containsMatchIn(jsonString)
        ) {
            return jsonString
        }
        return try {
            // Object and array shape is kept. Only string values change.
            val element = Json.parseToJsonElement(jsonString)
            sanitizeJsonElement(element, packageName, force).toString()
        } catch (e: Exception) {
            // On any parse failure, the whole string, including its JSON punctuation, is sanitized
            // as plain text.
            sanitizeText(jsonString, packageName, force).sanitizedText
        }
    }

    // --- 视觉脱敏规划（OCR / 坐标语境）---------------------------------------------

    fun planVisualRedactions(
        ocrLines: List<VisibleTextLine>,
        uiElements: List<UiElement> = emptyList(),
        packageName: String? = null,
        force: Boolean = false,
    ): List<RedactionRegion> {
        val regions = mutableListOf<RedactionRegion>()
        // Forcing makes every OCR line behave as if it came from a sensitive app. This lets bank
        // cards, phone numbers and emails be flagged without a nearby cue.
        val sensitiveApp = force || isSensitivePackage(packageName)

        // Secret UI elements are always masked solid as PASSWORD with full confidence, whatever
        // their text. Boxes that are not a valid 0–999 box are ignored.
        uiElements.forEach { element ->
            if (element.secret && element.bounds.size == 4 && isValidNormalizedBox(element.bounds)) {
                regions.add(
                    RedactionRegion(
                        bounds = padBounds(element.bounds, paddingNorm = 4),
                        category = SensitiveCategory.PASSWORD,
                        style = MaskStyle.SOLID_MASK,
                        confidence = 1f,
                        labelZh = "[secret_field]",
                    )
                )
            }
        }

        // With no OCR lines, only the secret-element regions are merged and returned.
        if (ocrLines.isEmpty()) return mergeNearbyRegions(regions)

        // Lines are sorted top-to-bottom and then left-to-right. As a result, "previous" and
        // "next" below mean reading-order neighbours, not necessarily visual neighbours.
        val lines = ocrLines.filter { it.bounds.size == 4 && isValidNormalizedBox(it.bounds) && it.text.isNotBlank() }
            .sortedWith(compareBy({ it.bounds[1] }, { it.bounds[0] }))

        lines.forEachIndexed { index, line ->
            val text = line.text.trim()
            val prev = lines.getOrNull(index - 1)
            val next = lines.getOrNull(index + 1)
            // A cue counts only if the neighbouring line also passes isSpatiallyAdjacent. A
            // distant "验证码" heading therefore does not taint unrelated numbers.
            val nearPrevOtp = prev != null && isSpatiallyAdjacent(prev.bounds, line.bounds) &&
                OTP_CONTEXT_CUE.containsMatchIn(prev.text)
            val nearPrevPassword = prev != null && isSpatiallyAdjacent(prev.bounds, line.bounds) &&
                PASSWORD_CONTEXT_CUE.containsMatchIn(prev.text)
            val nearPrevCard = prev != null && isSpatiallyAdjacent(prev.bounds, line.bounds) &&
                CARD_CONTEXT_CUE.containsMatchIn(prev.text)
            // OTP is the only category that also looks at the following line. This covers a code
            // shown above its label.
            val nearNextOtp = next != null && isSpatiallyAdjacent(line.bounds, next.bounds) &&
                OTP_CONTEXT_CUE.containsMatchIn(next.text)

            // A null result means the line is not sensitive, and the loop moves on to the next
            // line.
            val category = classifyOcrLine(
                text = text,
                sensitiveApp = sensitiveApp,
                otpContext = nearPrevOtp || nearNextOtp,
                passwordContext = nearPrevPassword,
                cardContext = nearPrevCard,
            ) ?: return@forEachIndexed

            // Passwords and tokens get an opaque fill. All other categories are pixelated.
            val style = when (category) {
                SensitiveCategory.PASSWORD,
                SensitiveCategory.SECRET_TOKEN -> MaskStyle.SOLID_MASK
                else -> MaskStyle.PIXELATE_BLUR
            }
            // The box grows by 4 units on each side, clamped to 0–999. OCR lines without a
            // confidence get 0.95.
            regions.add(
                RedactionRegion(
                    bounds = padBounds(line.bounds, paddingNorm = 4),
                    category = category,
                    style = style,
                    confidence = line.confidence ?: 0.95f,
                    labelZh = "<${category.labelZh}>",
                )
            )
        }

        // Overlapping regions of the same category are combined before returning.
        return mergeNearbyRegions(regions)
    }

    /**
     * 按 [RedactionRegion] 列表生成打码后的像素副本（不做检测）。
     * 坐标为 0–999 归一化；马赛克用分块平均色，纯色用 [maskColor]。
     */
    fun redactPixels(
        pixels: IntArray,
        width: Int,
        height: Int,
        regions: List<RedactionRegion>,
        blockSize: Int = DEFAULT_MOSAIC_BLOCK_PX,
        maskColor: Int = DEFAULT_MASK_COLOR,
    ): IntArray {
        // Invalid sizes, a short buffer or no regions return the caller's own array, not a copy.
        if (width <= 0 || height <= 0 || pixels.size < width * height || regions.isEmpty()) {
            return pixels
        }
        // Writes go to the copy. Because blur reads from this copy, a region painted earlier
        // affects the averages of any later region that overlaps it.
        val out = pixels.copyOf()
        // Blocks are at least 4 px. For example, blockSize 2 becomes 4.
        val block = blockSize.coerceAtLeast(4)

        for (region in regions) {
            // Maps 0–999 onto inclusive pixel indices, so right and bottom are painted too.
            val left = toPx(region.bounds[0], width)
            val top = toPx(region.bounds[1], height)
            val right = toPx(region.bounds[2], width)
            val bottom = toPx(region.bounds[3], height)
            if (right < left || bottom < top) continue

            when (region.style) {
                MaskStyle.SOLID_MASK -> {
                    for (y in top..bottom) {
                        for (x in left..right) {
                            out[y * width + x] = maskColor
                        }
                    }
                }
                // Tiles the region in block-sized cells starting at its top-left. Each cell is
                // filled with the average ARGB of its own pixels.
                MaskStyle.PIXELATE_BLUR -> {
                    var y = top
                    while (y <= bottom) {
                        // Edge cells are trimmed. For example, a 30 px wide region with block 12
                        // gets cells 12, 12 and 6 px wide.
                        val bh = minOf(block, bottom - y + 1)
                        var x = left
                        while (x <= right) {
                            val bw = minOf(block, right - x + 1)
                            var a = 0L
                            var r = 0L
                            var g = 0L
                            var b = 0L
                            var count = 0
                            // Channels are summed separately in Long and then divided, so alpha is
                            // averaged as well.
                            for (py in y until y + bh) {
                                for (px in x until x + bw) {
                                    val p = out[py * width + px]
                                    a += (p ushr 24) and 0xff
                                    r += (p ushr 16) and 0xff
                                    g += (p ushr 8) and 0xff
                                    b += p and 0xff
                                    count++
                                }
                            }
                            if (count > 0) {
                                // Each average is at most 255, so shifting it back into place
                                // rebuilds a valid packed ARGB pixel.
                                val avg = (a / count).toInt().shl(24) or
                                    ((r / count).toInt().shl(16)) or
                                    ((g / count).toInt().shl(8)) or
                                    ((b / count).toInt())
                                for (py in y until y + bh) {
                                    for (px in x until x + bw) {
                                        out[py * width + px] = avg
                                    }
                                }
                            }
                            x += block
                        }
                        y += block
                    }
                }
            }
        }
        return out
    }

    // --- 内部：检测 ---------------------------------------------------------------

    private fun classifyOcrLine(
        text: String,
        sensitiveApp: Boolean,
        otpContext: Boolean,
        passwordContext: Boolean,
        cardContext: Boolean,
    ): SensitiveCategory? {
        // Checks run in a fixed order and the first hit wins. A line with both a password keyword
        // and a phone number is classed as PASSWORD.
        if (PASSWORD_INLINE_REGEX.containsMatchIn(text)) return SensitiveCategory.PASSWORD
        // A short line next to a password cue counts as the value, unless the whole line is only
        // the cue word itself.
        if (passwordContext && !PASSWORD_CONTEXT_CUE.matches(text) && text.length in 3..32) {
            return SensitiveCategory.PASSWORD
        }
        if (TOKEN_REGEX.containsMatchIn(text)) return SensitiveCategory.SECRET_TOKEN
        if (ID_CARD_REGEX.containsMatchIn(text)) return SensitiveCategory.ID_CARD
        // A bare 4–8 digit line counts only when the whole trimmed line is digits and an OTP cue
        // sits next to it.
        if (VERIFY_CODE_REGEX.containsMatchIn(text) ||
            (otpContext && STANDALONE_OTP_REGEX.matches(text))
        ) {
            return SensitiveCategory.VERIFY_CODE
        }
        // A sensitive app is treated like a card cue, which lets 62-prefixed numbers pass without
        // a Luhn check.
        BANK_CARD_FLEX_REGEX.findAll(text).forEach { match ->
            if (isLikelyBankCard(match.value, hasCardContext = cardContext || sensitiveApp)) {
                return SensitiveCategory.BANK_CARD
            }
        }
        // Phone numbers and emails are flagged only in a sensitive app; a phone number also passes
        // when the line itself has a phone cue.
        if (PHONE_REGEX.containsMatchIn(text) &&
            (sensitiveApp || PHONE_CONTEXT_CUE.containsMatchIn(text))
        ) {
            return SensitiveCategory.PHONE
        }
        if (EMAIL_REGEX.containsMatchIn(text) && sensitiveApp) {
            return SensitiveCategory.EMAIL
        }
        return null
    }

    /**
     * Every rule adds its spans without checking the others, so overlaps between them are expected
     * and are settled in resolveNonOverlapping.
     */
    private fun collectRegexSpans(rawText: String, out: MutableList<DetectedSpan>) {
        PASSWORD_INLINE_REGEX.findAll(rawText).forEach { m ->
            m.groups[1]?.let { g ->
                out.add(DetectedSpan(g.range, SensitiveCategory.PASSWORD, g.value))
            }
        }
        TOKEN_REGEX.findAll(rawText).forEach { m ->
            val g = m.groups[1] ?: m.groups[0]
            g?.let { out.add(DetectedSpan(it.range, SensitiveCategory.SECRET_TOKEN, it.value)) }
        }
        ID_CARD_REGEX.findAll(rawText).forEach { m ->
            m.groups[1]?.let { g ->
                out.add(DetectedSpan(g.range, SensitiveCategory.ID_CARD, g.value))
            }
        }
        // Always passes card context, so any 16–19 digit run starting with 62 counts as a card in
        // text.
        BANK_CARD_FLEX_REGEX.findAll(rawText).forEach { m ->
            if (isLikelyBankCard(m.value, hasCardContext = true)) {
                out.add(DetectedSpan(m.range, SensitiveCategory.BANK_CARD, m.value))
            }
        }
        VERIFY_CODE_REGEX.findAll(rawText).forEach { m ->
            m.groups[1]?.let { g ->
                out.add(DetectedSpan(g.range, SensitiveCategory.VERIFY_CODE, g.value))
            }
        }
        // Only the 11 digits are redacted. A +86 prefix stays visible.
        PHONE_REGEX.findAll(rawText).forEach { m ->
            m.groups[1]?.let { g ->
                out.add(DetectedSpan(g.range, SensitiveCategory.PHONE, g.value))
            }
        }
        EMAIL_REGEX.findAll(rawText).forEach { m ->
            out.add(DetectedSpan(m.range, SensitiveCategory.EMAIL, m.value))
        }
        NAME_FIELD_REGEX.findAll(rawText).forEach { m ->
            m.groups[1]?.let { g ->
                out.add(DetectedSpan(g.range, SensitiveCategory.NAME, g.value))
            }
        }
        // Matches shorter than 6 characters are dropped, e.g. a pair of 2-character chunks such as
        // "东区" and "西路".
        ADDRESS_REGEX.findAll(rawText).forEach { m ->
            if (m.value.length >= 6) {
                out.add(DetectedSpan(m.range, SensitiveCategory.ADDRESS, m.value))
            }
        }
        // Exactly one of the two groups is set, depending on which branch matched.
        AMOUNT_REGEX.findAll(rawText).forEach { m ->
            val g = m.groups[1] ?: m.groups[2]
            g?.let {
                if (it.value.isNotEmpty()) {
                    out.add(DetectedSpan(it.range, SensitiveCategory.AMOUNT, it.value))
                }
            }
        }
    }

    private fun collectContextEntitySpans(rawText: String, out: MutableList<DetectedSpan>) {
        // Once an OTP cue appears anywhere, every separate 4–8 digit run in the text is treated as
        // a code, including years or amounts.
        if (OTP_CONTEXT_CUE.containsMatchIn(rawText)) {
            CONTEXT_OTP_VALUE_REGEX.findAll(rawText).forEach { m ->
                m.groups[1]?.let { g ->
                    out.add(DetectedSpan(g.range, SensitiveCategory.VERIFY_CODE, g.value))
                }
            }
        }
        // Words in NON_PERSON_STOPWORDS are skipped. For example, "转账给对方" marks nothing.
        CONTEXT_PERSON_REGEX.findAll(rawText).forEach { m ->
            val g = m.groups[1] ?: return@forEach
            if (g.value.length in 2..4 && g.value !in NON_PERSON_STOPWORDS) {
                out.add(DetectedSpan(g.range, SensitiveCategory.NAME, g.value))
            }
        }
        // Masked card numbers such as "6222****1234" are flagged only when the text also has a
        // card cue.
        if (CARD_CONTEXT_CUE.containsMatchIn(rawText)) {
            MASKED_CARD_REGEX.findAll(rawText).forEach { m ->
                out.add(DetectedSpan(m.range, SensitiveCategory.BANK_CARD, m.value))
            }
        }
    }

    /**
     * Lower priority values are considered first, and at equal priority the longer span goes
     * first. A span is kept only if it overlaps no span kept earlier.
     */
    private fun resolveNonOverlapping(spans: List<DetectedSpan>): List<DetectedSpan> {
        val sorted = spans.sortedWith(
            compareBy<DetectedSpan> { it.category.priority }
                .thenByDescending { it.range.last - it.range.first }
        )
        val accepted = mutableListOf<DetectedSpan>()
        for (span in sorted) {
            // Ranges are inclusive. For example, 3..5 and 5..9 share index 5, so they overlap.
            val overlaps = accepted.any { chosen ->
                !(span.range.last < chosen.range.first || span.range.first > chosen.range.last)
            }
            if (!overlaps) accepted.add(span)
        }
        // Sorting back by start gives sanitizeText its left-to-right order.
        return accepted.sortedBy { it.range.first }
    }

    private fun sanitizeJsonElement(
        element: JsonElement,
        packageName: String?,
        force: Boolean,
    ): JsonElement = when (element) {
        is JsonObject -> {
            // An object is secret if its "secret" member's content is "true", whether that value
            // is a JSON boolean or a string.
            val secret = (element["secret"] as? JsonPrimitive)?.content == "true"
            JsonObject(
                element.mapValues { (key, value) ->
                    if (value is JsonPrimitive && value.isString &&
                        (key in SENSITIVE_JSON_KEYS || secret)
                    ) {
                        // In a secret object, non-blank text, name and value strings are stored
                        // whole as a PASSWORD pointer. Each such value gets a fresh id, with no
                        // deduplication.
                        if (secret && key in setOf("text", "name", "value") && value.content.isNotBlank()) {
                            val id = "hpf_${counter.getAndIncrement()}"
                            RegisterBus.put(id, value.content)
                            JsonPrimitive("<${ SensitiveCategory.PASSWORD.labelZh}:\$reg:$id>")
                        } else {
                            // Sensitive keys are forced, so sanitizeText redacts them even when
                            // the package and the text do not trigger it.
                            JsonPrimitive(sanitizeText(value.content, packageName, force = true).sanitizedText)
                        }
                    } else {
                        // Values under other keys, and non-string values, recurse with the
                        // caller's force flag.
                        sanitizeJsonElement(value, packageName, force)
                    }
                }
            )
        }
        is JsonArray -> JsonArray(element.map { sanitizeJsonElement(it, packageName, force) })
        is JsonPrimitive -> if (element.isString) {
            // Strings reached through arrays or other keys are sanitized only if the usual gate in
            // sanitizeText opens.
            JsonPrimitive(sanitizeText(element.content, packageName, force).sanitizedText)
        } else element
    }

    // --- 卡号语境判定 --------------------------------------------------------------

    internal fun isLikelyBankCard(raw: String, hasCardContext: Boolean): Boolean {
        // Separators are removed first. For example, "6222 0212 3456 7890" becomes 16 digits.
        val digits = raw.filter { it.isDigit() }
        if (digits.length !in 16..19) return false
        // An 18-digit run that is a valid ID card number is never treated as a card.
        if (digits.length == 18 && ID_CARD_REGEX.matches(digits)) return false
        // For example, 4111111111111111 passes Luhn: doubling every second digit from the right
        // gives a sum of 30.
        if (luhnValid(digits)) return true
        if (hasCardContext && digits.startsWith("62")) return true
        // Numbers starting with 4 or 5 count as cards even when the Luhn check fails.
        if (digits.startsWith("4") || digits.startsWith("5")) return true
        return false
    }

    internal fun luhnValid(digits: String): Boolean {
        // Any non-digit makes the check fail, instead of adding a wrong digit value.
        if (!digits.all { it.isDigit() }) return false
        var sum = 0
        var alt = false
        // Walks from the rightmost digit. Every second digit is doubled, and 9 is taken off
        // results above 9, so 7 gives 14 and then 5.
        for (i in digits.length - 1 downTo 0) {
            var n = digits[i] - '0'
            if (alt) {
                n *= 2
                if (n > 9) n -= 9
            }
            sum += n
            alt = !alt
        }
        return sum % 10 == 0
    }

    // --- 坐标工具 ------------------------------------------------------------------

    private fun isValidNormalizedBox(b: List<Int>): Boolean =
        b.size == 4 && b.all { it in 0..999 } && b[2] > b[0] && b[3] > b[1]

    /**
     * Padding is clamped to 0–999. A box at [2,0,997,999] padded by 4 becomes [0,0,999,999].
     */
    private fun padBounds(b: List<Int>, paddingNorm: Int): List<Int> = listOf(
        (b[0] - paddingNorm).coerceIn(0, 999),
        (b[1] - paddingNorm).coerceIn(0, 999),
        (b[2] + paddingNorm).coerceIn(0, 999),
        (b[3] + paddingNorm).coerceIn(0, 999),
    )

    /**
     * Takes a as the earlier line and b as the later one. A gap is counted only when b lies after
     * a; an overlap counts as a gap of 0.
     */
    private fun isSpatiallyAdjacent(a: List<Int>, b: List<Int>): Boolean {
        val verticalGap = if (b[1] >= a[3]) b[1] - a[3] else 0
        // Lines are on the same row if their vertical extents overlap, or miss each other by at
        // most 8 units.
        val sameRow = min(a[3], b[3]) >= max(a[1], b[1]) - 8
        val horizontalGap = if (b[0] >= a[2]) b[0] - a[2] else 0
        // For example, a=[100,200,300,240] and b=[400,205,600,245] are on the same row with a
        // horizontal gap of 100, so they are adjacent. Lines stacked with a vertical gap of up to
        // 90 also count when their horizontal centers differ by at most 300.
        return (sameRow && horizontalGap <= 260) || (verticalGap <= 90 && absCenterDelta(a, b) <= 300)
    }

    private fun absCenterDelta(a: List<Int>, b: List<Int>): Int =
        abs(((a[0] + a[2]) / 2) - ((b[0] + b[2]) / 2))

    /**
     * Each region joins the first merged region of the same category that overlaps it, or lies
     * within 4 units of it on both axes. Otherwise the region starts a new entry.
     */
    private fun mergeNearbyRegions(regions: List<RedactionRegion>): List<RedactionRegion> {
        if (regions.size <= 1) return regions
        val merged = mutableListOf<RedactionRegion>()
        for (region in regions) {
            val idx = merged.indexOfFirst { existing ->
                existing.category == region.category &&
                    max(existing.bounds[0], region.bounds[0]) <= min(existing.bounds[2], region.bounds[2]) + 4 &&
                    max(existing.bounds[1], region.bounds[1]) <= min(existing.bounds[3], region.bounds[3]) + 4
            }
            if (idx < 0) {
                merged.add(region)
            } else {
                val old = merged[idx]
                // The merged box is the union of both boxes. A solid mask wins over blur, and the
                // higher confidence is kept.
                merged[idx] = old.copy(
                    bounds = listOf(
                        min(old.bounds[0], region.bounds[0]),
                        min(old.bounds[1], region.bounds[1]),
                        max(old.bounds[2], region.bounds[2]),
                        max(old.bounds[3], region.bounds[3]),
                    ),
                    style = if (old.style == MaskStyle.SOLID_MASK || region.style == MaskStyle.SOLID_MASK) {
                        MaskStyle.SOLID_MASK
                    } else {
                        MaskStyle.PIXELATE_BLUR
                    },
                    confidence = max(old.confidence, region.confidence),
                )
            }
        }
        return merged
    }

    private fun toPx(norm: Int, size: Int): Int {
        val clamped = norm.coerceIn(0, 999)
        // Scales onto 0..size-1 and rounds. For example, with width 1080, a value of 500 gives 540
        // and 999 gives 1079.
        return (clamped * (size - 1) / 999.0).roundToInt().coerceIn(0, size - 1)
    }

    /** 内部去重排序单元。 */
    internal data class DetectedSpan(
        val range: IntRange,
        val category: SensitiveCategory,
        val value: String,
    )
}
