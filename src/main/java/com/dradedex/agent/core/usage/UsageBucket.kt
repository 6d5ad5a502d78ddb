package com.dradedex.agent.core.usage

import java.time.LocalDate
import java.time.LocalDateTime

/** Usage counters for one bucket starting at [start]. [byProvider] maps `providerId` → tokens.
 *  [lastDay] tags the bucket's day. */
data class UsageBucket(
    val start: LocalDateTime,
    val tokens: Long,
    val byProvider: Map<String, Long> = emptyMap(),
    val lastDay: LocalDate? = null,
)
