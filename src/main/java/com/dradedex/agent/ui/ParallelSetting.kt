package com.dradedex.agent.ui

import com.dradedex.agent.task.ParallelLimit

/** The parallel-tasks row: the chosen [max] and what the device allows ([limit]). */
data class ParallelSetting(val max: Int, val limit: ParallelLimit)
