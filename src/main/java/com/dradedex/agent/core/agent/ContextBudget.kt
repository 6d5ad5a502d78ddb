package com.dradedex.agent.core.agent

/**
 * 每轮上下文预算：总额 [total]、各层额度 [layers]、单条知识上限 [knowledgeItem]、
 * 知识条数上限 [maxKnowledge]。
 */
data class ContextBudget(
    val total: Int = 8000,
    val layers: Map<ContextLayer, Int> = mapOf(
        ContextLayer.Task to 4000,
        ContextLayer.Knowledge to 5000
    ),
    val knowledgeItem: Int = 2000,
    val maxKnowledge: Int = 3,
    /** 每段的保底字数。 */
    val minKeep: Int = 150
)
