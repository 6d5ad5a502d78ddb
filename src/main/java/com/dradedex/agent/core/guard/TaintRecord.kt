package com.dradedex.agent.core.guard

/**
 * 单条 taint 记录。
 */
data class TaintRecord(
    val source: TaintSource,
    /** 附加说明。 */
    val detail: String,
    /** 触发该 taint 的包名，可空。 */
    val packageName: String? = null,
    /** 毫秒时间戳，默认为当前时间。 */
    val recordedAtMs: Long = System.currentTimeMillis()
)
