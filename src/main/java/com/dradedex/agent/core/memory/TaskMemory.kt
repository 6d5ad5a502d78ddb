package com.dradedex.agent.core.memory

import kotlinx.serialization.Serializable

// ─── 任务记忆 ────────────────────────────────────────────────────────────

/**
 * 单条任务记忆记录。
 * 缺省字段在反序列化时取默认值。
 */
@Serializable
data class TaskMemory(
    val id: String,
    val goal: String,                       // 原始目标
    val conclusion: String,                 // AI 的核心结论
    val apps: List<String> = emptyList(),
    val domains: List<String> = emptyList(),
    val keySteps: List<TaskMemoryStep> = emptyList(),
    val timestamp: Long,
    val conversationId: String? = null,
    val success: Boolean = true,
    val lastAccessedAt: Long? = null,
    val accessCount: Int = 0,
    val strength: Double = 1.0,
)
