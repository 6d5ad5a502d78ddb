package com.dradedex.agent.core.memory

/** 预压缩 Flush 的触发原因 */
enum class FlushTriggerReason { Watermark80, Compaction, Overflow, HistoryPrune }
