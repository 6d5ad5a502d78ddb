package com.dradedex.agent.core.run

import kotlinx.serialization.Serializable

/** The id of one agent run. */
@Serializable
@JvmInline
value class RunId(val value: String) {
    override fun toString(): String = value
}
