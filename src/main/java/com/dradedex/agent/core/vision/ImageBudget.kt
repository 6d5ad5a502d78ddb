package com.dradedex.agent.core.vision

import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part

/**
 * 会话内图片总量预算。
 *
 * ## 设计：折叠（collapse）而**非**整条消息删除
 * 超出 [Limits] 时，把消息内的单个 [Part.Image] 换成文本占位（默认 [COLLAPSED_IMAGE_PLACEHOLDER]），
 * 消息本身与其中的文字都保留，旧对话**仍可读**，仅图片像素降级为一行文字。
 *
 * ## 折叠策略：**先老后新**
 * - 第一轮：按消息顺序折非 user 消息里的图，达标即停；
 * - 第二轮：仍超限且 [Limits.protectUserImages] 为 `false` 时，再按同样顺序折 user 消息里的图。
 *
 * 纯函数：输入 history + [Limits]，返回新 list；传入的 list 不变。
 */
object ImageBudget {
    /** 下列常量即 [Limits] 的默认值。 */

    /** 默认整会话 image payload 上限（20 MiB）。 */
    const val DEFAULT_MAX_BYTES: Long = 20L * 1024 * 1024

    /** 默认单次构造 message list 内允许保留的 image 部件数上限。*/
    const val DEFAULT_MAX_IMAGES: Int = 8

    /** 用作落入 collapsed image slot 的文本占位。 */
    const val COLLAPSED_IMAGE_PLACEHOLDER: String = "[历史截图已折叠]"

    /** 上限参数，均须 >= 0；0 即折掉全部可折的图。 */
    data class Limits(
        /** 整个 message list 内所有 image payload 字符数（base64）总和的上限。 */
        val maxTotalBytes: Long = DEFAULT_MAX_BYTES,
        /**
         * 最多保留的 image 个数。超过时按**先老后新**折叠。
         */
        val maxImages: Int = DEFAULT_MAX_IMAGES,
        /**
         * user 消息里的图：`true` = 保 user（只折非 user 消息里的图，默认）；`false` = 非 user 的图折完
         * 仍超限时，继续先老后新折 user 消息里的图。
         */
        val protectUserImages: Boolean = true,
    ) {
        init {
            // Negative limits are rejected; zero makes every foldable image fold.
            require(maxTotalBytes >= 0) { "maxTotalBytes must be >= 0" }
            require(maxImages >= 0) { "maxImages must be >= 0" }
        }
    }

    /** 一次 enforce 的结果与统计。 */
    data class Result(
        val messages: List<Message>,
        /** 折叠前统计（来自 [measure]）。 */
        val statsBefore: ImageStats,
        /** 折叠后统计；与 [messages] 同步。 */
        val statsAfter: ImageStats,
        /** 折成文本占位的 image 个数；== 0 即没动。 */
        val foldedCount: Int,
        /** 折叠释放的 image payload 总字符数（按折前长度累加）。 */
        val foldedBytes: Long,
    )

    /** image payload 统计快照。 */
    data class ImageStats(
        val imageCount: Int,
        val totalBytes: Long,
        /** 区分 user / 非 user 消息里的图。 */
        val assistantImageCount: Int,
        val assistantBytes: Long,
        val userImageCount: Int,
        val userBytes: Long,
    )

    /**
     * 量度 [messages] 中所有 [Part.Image] 的统计（按 author 拆分）。
     *
     * 字节数用 base64 字符长度近似（去 4/3 能算真字节，但相对排名/阈值判定不必）。
     * 空图/无图都按 0 处理。
     */
    fun measure(messages: List<Message>): ImageStats {
        var imageCount = 0
        var totalBytes = 0L
        var assistantImageCount = 0
        var assistantBytes = 0L
        var userImageCount = 0
        var userBytes = 0L
        for (m in messages) {
            for (part in m.parts) {
                if (part is Part.Image) {
                    val sz = payloadBytes(part)
                    imageCount++
                    totalBytes += sz
                    if (m.author == Author.User) {
                        userImageCount++
                        userBytes += sz
                    } else {
                        assistantImageCount++
                        assistantBytes += sz
                    }
                }
            }
        }
        return ImageStats(imageCount, totalBytes, assistantImageCount, assistantBytes, userImageCount, userBytes)
    }

    /**
     * 把超限的 image 折叠为文本占位，返回 [Result]。
     *
     * 算法：先按消息顺序折非 user 消息里的图，每折一张就从剩余数量/字节中扣除，直到
     * 数量 ≤ [Limits.maxImages] 且字节 ≤ [Limits.maxTotalBytes]；仍超限且未保护 user 图时，
     * 再对 user 消息做同样一轮。
     *
     * 幂等性：已折的图是文本，不再计入预算，也不会被重复折叠。
     */
    fun enforce(
        messages: List<Message>,
        limits: Limits = Limits(),
        placeholder: (Part.Image) -> String = { COLLAPSED_IMAGE_PLACEHOLDER },
    ): Result {
        val stats = measure(messages)
        // Within both limits, nothing is copied and the input list itself is returned.
        if (stats.totalBytes <= limits.maxTotalBytes && stats.imageCount <= limits.maxImages) {
            return Result(messages, stats, stats, 0, 0)
        }

        var remainingCount = stats.imageCount
        var remainingTotal = stats.totalBytes

        var foldedCount = 0
        var foldedBytes = 0L

        // Work on a copy so the caller's list is never modified.
        val out = messages.toMutableList()

        // 一轮折叠：按消息顺序只处理 (author == User) == users 的消息，逐张折图，达标即停。
        fun foldPass(users: Boolean) {
            for (i in 0 until out.size) {
                // Checked before each message, so the scan stops as soon as both limits hold and
                // later, newer images are kept.
                if (remainingTotal <= limits.maxTotalBytes && remainingCount <= limits.maxImages) break
                val m = out[i]
                // Every author other than User counts as non-user here, matching how measure
                // splits them.
                if ((m.author == Author.User) != users) continue
                if (m.parts.none { it is Part.Image }) continue
                var changed = false
                // The limit test is repeated for each part, so folding can stop partway through a
                // message and keep its remaining images.
                val parts = m.parts.map { part ->
                    if (part is Part.Image &&
                        (remainingTotal > limits.maxTotalBytes || remainingCount > limits.maxImages)
                    ) {
                        val sz = payloadBytes(part)
                        // Clamped at zero so the counters never go negative.
                        remainingTotal = (remainingTotal - sz).coerceAtLeast(0L)
                        remainingCount = (remainingCount - 1).coerceAtLeast(0)
                        foldedCount++
                        foldedBytes += sz
                        changed = true
                        // The placeholder function receives the image being folded, so the text
                        // can vary per image.
                        Part.Text(placeholder(part))
                    } else {
                        part
                    }
                }
                // Untouched messages keep their original instance; only changed ones are copied.
                if (changed) out[i] = m.copy(parts = parts)
            }
        }

        // 第一轮：非 user 消息里的图。
        foldPass(false)
        // 第二轮：仍超限且不保护 user 图时，折 user 消息里的图。
        if (!limits.protectUserImages &&
            (remainingTotal > limits.maxTotalBytes || remainingCount > limits.maxImages)
        ) {
            foldPass(true)
        }

        // 没折任何图 → 直接返原 list（避免无谓 copy）。
        if (foldedCount == 0) {
            // Reached when only protected user images exceed the limits; the caller gets the very
            // same list and stats back.
            return Result(messages, stats, stats, 0, 0)
        }

        // Re-measured from the output rather than taken from the counters, so statsAfter reflects
        // the actual parts.
        val afterStats = measure(out)
        return Result(out, stats, afterStats, foldedCount, foldedBytes)
    }

    /** 兼容入口：返回裸 list。默认 `protectUserImages=true`，即只折非 user 消息里的图。 */
    fun trim(
        messages: List<Message>,
        maxTotalBytes: Long = DEFAULT_MAX_BYTES,
        maxImages: Int = DEFAULT_MAX_IMAGES,
        protectUserImages: Boolean = true,
    ): List<Message> = enforce(messages, Limits(maxTotalBytes, maxImages, protectUserImages)).messages

    /**
     * 单张 image 的 payload 大小，按 base64 字符长度计。
     */
    fun payloadBytes(image: Part.Image): Long = image.pngBase64.length.toLong()

    /**
     * base64 串按 4 字符 : 3 字节 还原为真实字节数（去 padding）。
     *
     * 反推细节：`decoded = (len * 3) / 4 - (count of '=' padding)`，结果不小于 0。
     */
    fun decodedBytes(image: Part.Image): Long {
        val len = image.pngBase64.length
        if (len == 0) return 0L
        // Example: a 24-character string ending in "==" gives 24 * 3 / 4 - 2 = 16 bytes.
        val padding =
            when {
                image.pngBase64.endsWith("==") -> 2
                image.pngBase64.endsWith("=") -> 1
                else -> 0
            }
        // 用 Long 乘避免大 base64 overflow。
        return ((len.toLong() * 3L / 4L) - padding).coerceAtLeast(0L)
    }
}
