package com.dradedex.agent.core.verify

/** How one success criterion fared: [status] is "met", "unmet" or "unknown". */
data class CriterionCheck(val criterion: String, val status: String)
