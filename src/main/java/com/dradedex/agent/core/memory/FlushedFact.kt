package com.dradedex.agent.core.memory

/** 预压缩 Flush 提取出的一条事实 */
data class FlushedFact(val kind: MemoryKind, val content: String, val keywords: List<String>, val quote: String, val triple: Triple<String, String, String>? = null)
