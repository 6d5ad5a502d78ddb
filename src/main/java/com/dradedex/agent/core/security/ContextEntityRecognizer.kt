package com.dradedex.agent.core.security

/** 上下文敏感实体识别 Seam。 */
interface ContextEntityRecognizer {
    /**
     * 检测文本中的上下文敏感实体。
     * 返回检出的敏感字符范围。
     */
    fun detect(text: String, packageName: String?): List<Span>

    /** 上下文识别器检出的字符跨度。 */
    data class Span(
        val startInclusive: Int,
        val endExclusive: Int,
        val category: SensitiveCategory,
        /** 置信度分数 [0.0, 1.0] */
        val confidence: Float = 0.9f,
    )
}
