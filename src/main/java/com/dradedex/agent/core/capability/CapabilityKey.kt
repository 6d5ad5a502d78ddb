package com.dradedex.agent.core.capability

/** Typed key of a part a capability puts on the run's tool context. Keys compare by [name]. */
data class CapabilityKey<T>(val name: String)
