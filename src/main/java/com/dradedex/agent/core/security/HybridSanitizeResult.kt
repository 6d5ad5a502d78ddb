package com.dradedex.agent.core.security

/** 实体替换专用的脱敏结果结构。 */
data class HybridSanitizeResult(
    /** 敏感实体被替换为占位符标记后的文本。 */
    val sanitizedText: String,
    /** 被替换的实体数量。 */
    val replacedCount: Int,
    /** 占位符标记到原始实体文本的映射。 */
    val maskedEntities: Map<String, String>,
    /** 检测到的实体类别集合。 */
    val detectedCategories: Set<SensitiveCategory>,
)
