package com.dradedex.agent.core.eval

import kotlinx.serialization.Serializable

/** One success check of a [Variant]: [kind] names what is checked, [value] what it must match. */
@Serializable
data class Check(
    val kind: String,
    val value: String,
)
