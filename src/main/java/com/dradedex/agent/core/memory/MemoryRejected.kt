package com.dradedex.agent.core.memory

/** 记忆条目被拒绝；[code] 为拒绝原因的标识符。 */
internal class MemoryRejected(val code: String) : Exception(code)
