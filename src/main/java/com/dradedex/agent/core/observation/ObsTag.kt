@file:JvmName("ObsTagKt")

package com.dradedex.agent.core.observation

import kotlinx.serialization.Serializable

/** What a tool result was read as, kept with the result in the history. */
@Serializable
data class ObsTag(val form: ObsForm)

val Observation.tag: ObsTag get() = ObsTag(form)

@JvmName("tagOf")
fun getTag(o: Observation): ObsTag = o.tag
