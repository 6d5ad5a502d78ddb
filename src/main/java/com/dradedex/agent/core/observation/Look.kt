package com.dradedex.agent.core.observation

/** One fresh look at a screen: what was read, the picture if one was taken, and whether it is protected. */
class Look(
    val observations: List<Observation>,
    val image: ByteArray?,
    val protected: Boolean,
)
